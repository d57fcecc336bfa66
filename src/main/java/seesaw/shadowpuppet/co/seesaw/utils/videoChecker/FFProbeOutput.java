package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What a probe of a video file found, in ffprobe's JSON shape: its streams and its format.
 */
public class FFProbeOutput {

    public static class Format {
        /** Seconds. */
        @SerializedName("duration")
        public double duration;
    }

    @SerializedName("streams")
    public List<Stream> streams = new ArrayList<>();

    @SerializedName("format")
    public Format format = new Format();

    public List<Stream> getVideoStreams() {
        return getStreams("video");
    }

    public List<Stream> getAudioStreams() {
        return getStreams("audio");
    }

    private List<Stream> getStreams(String codecType) {
        List<Stream> found = new ArrayList<>();
        for (Stream stream : streams) {
            if (codecType.equals(stream.codecType)) {
                found.add(stream);
            }
        }
        return found;
    }
}
