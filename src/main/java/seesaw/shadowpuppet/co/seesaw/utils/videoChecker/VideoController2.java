/*
 * Reads a video file's tracks with the platform MediaExtractor on a new thread and fills an
 * FFProbeOutput shaped like ffprobe's JSON, so callers can check codecs, frame sizes and duration.
 * Each track becomes a Stream, sorted into the video or audio list by its MIME prefix. The result,
 * or one fixed error message, reaches the callback through runOnUiThread. The extractor is
 * released in both cases.
 */
package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import android.app.Activity;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;

/**
 * Probes a video file for its streams (codec, size) and duration, with the platform's
 * MediaExtractor, off the main thread; the callback runs on the activity's main thread.
 */
public class VideoController2 {

    public interface VideoController2VideoInfoCallback {
        void onVideoController2DidFailToLoadVideoInfo(String errorMessage);

        void onVideoController2DidCollectVideoInfo(FFProbeOutput videoStreamInfo);
    }

    private final Activity mActivity;

    /**
     * The class's video settings decide how a video is recorded, not how it is probed.
     */
    public VideoController2(Activity activity, MCClass.VideoSettings videoSettings) {
        mActivity = activity;
    }

    public void getVideoInfo(String videoPath, VideoController2VideoInfoCallback callback) {
        // Each call starts its own thread, so probes requested together run at the same time.
        new Thread(() -> {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(videoPath);
                FFProbeOutput output = new FFProbeOutput();
                for (int index = 0; index < extractor.getTrackCount(); index++) {
                    MediaFormat format = extractor.getTrackFormat(index);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    Stream stream = new Stream();
                    stream.codecName = getCodecName(mime);
                    // Width and height are read only from tracks that carry them; any other stream
                    // keeps 0 x 0.
                    if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        stream.width = format.getInteger(MediaFormat.KEY_WIDTH);
                        stream.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        // Durations come in microseconds and the longest track wins, so 12,500,000
                        // µs gives 12.5 s. Without any duration key the value stays 0.
                        output.format.duration = Math.max(output.format.duration, format.getLong(MediaFormat.KEY_DURATION) / 1_000_000.0);
                    }
                    // Tracks that are neither video nor audio are probed but kept in neither list.
                    if (mime.startsWith("video/")) {
                        output.getVideoStreams().add(stream);
                    } else if (mime.startsWith("audio/")) {
                        output.getAudioStreams().add(stream);
                    }
                }
                // The output is complete here, because it is posted only after the loop has
                // finished.
                mActivity.runOnUiThread(() -> callback.onVideoController2DidCollectVideoInfo(output));
            } catch (IOException | RuntimeException e) {
                // Any IOException or runtime exception from the extractor or the loop produces
                // this same message, with no detail from the exception.
                mActivity.runOnUiThread(() -> callback.onVideoController2DidFailToLoadVideoInfo("Sorry, we could not read this video."));
            } finally {
                // This runs once the callback has been posted, not once it has run; the callback
                // never sees the extractor.
                extractor.release();
            }
        }).start();
    }

    /**
     * ffprobe's names for the codecs the app checks ("h264", "aac", "mp3"); others keep their MIME
     * subtype.
     */
    private static String getCodecName(String mime) {
        switch (mime) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                return "h264";
            case MediaFormat.MIMETYPE_AUDIO_AAC:
                return "aac";
            case MediaFormat.MIMETYPE_AUDIO_MPEG:
                return "mp3";
            default:
                // For example, "video/hevc" becomes "hevc", and a MIME type without '/' is
                // returned whole because indexOf gives -1.
                return mime.substring(mime.indexOf('/') + 1);
        }
    }
}
