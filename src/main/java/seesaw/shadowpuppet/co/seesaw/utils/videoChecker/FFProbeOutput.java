package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * What a probe of a video file found (as ffprobe reports it): its video and audio streams and its
 * format.
 */
public class FFProbeOutput {

    public static class Format {
        /** Seconds. */
        public double duration;
    }

    public final Format format = new Format();
    private final List<Stream> mVideoStreams = new ArrayList<>();
    private final List<Stream> mAudioStreams = new ArrayList<>();

    public List<Stream> getVideoStreams() {
        return mVideoStreams;
    }

    public List<Stream> getAudioStreams() {
        return mAudioStreams;
    }
}
