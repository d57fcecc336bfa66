/*
 * Re-encodes an MP4 video to H.264 at a size capped by the session and class settings, using
 * MediaTransformer while a progress dialog tracks it. canTranscodeUri gates use on the MIME type
 * and a feature flag. startTranscode builds the output format, stores the callback and target
 * path, and starts the transform. The listener reports success or failure to the stored callback,
 * and each terminal event calls cleanupAsNeeded, which releases the transformer and clears the
 * fields. A non-null transformer marks a transcode in progress, so one instance runs one transcode
 * at a time.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;

import com.linkedin.android.litr.MediaTransformer;
import com.linkedin.android.litr.TransformationListener;
import com.linkedin.android.litr.analytics.TrackTransformationInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.ProgressPieDialog;

public class VideoTranscoderManager {

    public static abstract class VideoTranscoderCallback {
        public abstract void onSuccess(String filePath);
        public abstract void onFailure(String errorMessage);

    }

    /**
     * Set when a transcode starts and cleared by cleanupAsNeeded; isTranscodeInProgress checks
     * whether it is non-null.
     */
    private MediaTransformer mMediaTransformer;
    private VideoTranscoderCallback mVideoTranscoderCallback;
    /**
     * Serves both as the output path and as the transform's request id, which cancelTranscode
     * passes so that only this task is cancelled.
     */
    private String mTargetFilePath;

    public static boolean canTranscodeUri(Context context, Uri videoUri) {
        final String type = context.getContentResolver().getType(videoUri);
        // The type comes from the ContentResolver, so a URI with no known type is treated as
        // non-MP4.
        final boolean isMP4 = type != null && type.equals("video/mp4");
        final FeatureFlagManager ffManager = FeatureFlagManager.getInstance();
        return ffManager.evaluateFlagForBooleanFeature("android-client-video-transcoder") && isMP4;
    }

    private static MediaFormat createVideoMediaFormat(Context context, Uri videoUri) throws IOException {
        final MediaFormat videoFileFormat = new MediaFormat();
        Size videoSize = AudioVideoUtils.extractSizeFromUri(context, videoUri);
        final Size videoSizeScaled = VideoTranscoderManager.scaleVideoSizeWithClassSettings(videoSize);
        // The bitrate is derived from the scaled size, not the source size, so it matches the
        // output resolution.
        final int videoBitrate = AudioVideoUtils.calculateBitRateFromSize(videoSizeScaled);

        videoFileFormat.setInteger(MediaFormat.KEY_WIDTH, videoSizeScaled.getWidthAsInt());
        videoFileFormat.setInteger(MediaFormat.KEY_HEIGHT, videoSizeScaled.getHeightAsInt());
        videoFileFormat.setString(MediaFormat.KEY_MIME, "video/avc");
        videoFileFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        // One key frame every 5 seconds at a 30 fps target; the Surface color format lets the
        // encoder take frames from a Surface instead of byte buffers.
        videoFileFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        videoFileFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        videoFileFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        return videoFileFormat;
    }

    private boolean isTranscodeInProgress() {
        return mMediaTransformer != null;
    }

    /**
     * Scales the video so its shortest side is at most 480 (parent sessions, or LOW and MEDIUM
     * classes) or 720 (HIGH), keeping the aspect ratio; smaller videos keep their size. Example:
     * 1280x720 capped at 480 gives a ratio of 0.667, so 853.3 becomes 853 and is rounded up to
     * 854, and 720 becomes 480, giving 854x480.
     */
    private static Size scaleVideoSizeWithClassSettings(final Size videoSize) {

        final int videoWidth = videoSize.getWidthAsInt();
        final int videoHeight = videoSize.getHeightAsInt();
        final int shortestSide = Math.min(videoWidth, videoHeight);

        final Session session = Session.getInstance();
        int scaledVideoSize = 0;

        if (session.isParentSession()) {
            scaledVideoSize = 480;
        }

        else {
            switch (session.getClassObject().getVideoSettings()) {
                case HIGH:
                    scaledVideoSize = 720;
                    break;
                case LOW:
                    scaledVideoSize = 480;
                case MEDIUM:
                    scaledVideoSize = 480;
                    break;
            }
        }

        float scalingRatio = 1;

        if (shortestSide > scaledVideoSize) {
            scalingRatio = ((float) scaledVideoSize) / shortestSide;
        }

        int newVideoWidth = (int)(videoWidth * scalingRatio);
        int newVideoHeight = (int)(videoHeight * scalingRatio);

        /* Round width and height up to even numbers */
        if (newVideoWidth % 2 != 0)
            newVideoWidth ++;

        if (newVideoHeight % 2 != 0)
            newVideoHeight ++;

        final Size newVideoSize = new Size(newVideoWidth , newVideoHeight );

        return newVideoSize;
    }

    /**
     * The null check lets this run after any terminal event, and clearing the callback and path
     * leaves the manager ready for the next startTranscode.
     */
    private void cleanupAsNeeded() {
        if (mMediaTransformer != null) {
            mMediaTransformer.release();
            mMediaTransformer = null;
        }

        mVideoTranscoderCallback = null;
        mTargetFilePath = null;
    }

    public void cancelTranscode() {
        if (isTranscodeInProgress()) {
            // Nulling the callback stops a queued completion or error from reaching the caller;
            // the transformer itself is released later by the onCancelled handler.
            mMediaTransformer.cancel(mTargetFilePath);
            mVideoTranscoderCallback = null;
        }
    }

    public void startTranscode(Context context, Uri videoUri, final String fileName, final VideoTranscoderCallback videoTranscoderCallback) {
        // A request made while another is running is dropped without any callback.
        if (isTranscodeInProgress()) return;

        final MediaFormat videoFileFormat;

        try {
            videoFileFormat = createVideoMediaFormat(context, videoUri);
        }

        catch (Exception e) {
            // The failure is reported synchronously, before any dialog or transformer exists, so
            // there is nothing to clean up.
            final String errorMessage = e.getMessage() == null ? "Error Creating MediaFormat" : e.getMessage();

            if (videoTranscoderCallback != null)
                videoTranscoderCallback.onFailure(errorMessage);

            return;
        }
        
        final ProgressPieDialog progressDialog = new ProgressPieDialog(context, context.getString(R.string.processing_indicator_message));

        mVideoTranscoderCallback = videoTranscoderCallback;
        mTargetFilePath = fileName;
        // The fields are set before transform so that listener events, which read them, see this
        // request's callback and path.
        mMediaTransformer = new MediaTransformer(context);
        mMediaTransformer.transform(fileName, videoUri, fileName, videoFileFormat, null,
            new TransformationListener() {
                @Override
                public void onStarted(String taskName) {
                    progressDialog.show();
                }

                @Override
                public void onProgress(String taskName, float progress) {
                    progressDialog.setProgress(progress);
                }

                @Override
                public void onCompleted(String taskName, List<TrackTransformationInfo> failureExceptions) {
                    // This reads the field, not the parameter, so a cancelTranscode that has
                    // already cleared it suppresses the success report.
                    if (mVideoTranscoderCallback != null)
                        mVideoTranscoderCallback.onSuccess(mTargetFilePath);

                    progressDialog.dismiss();

                    VideoTranscoderManager.this.cleanupAsNeeded();
                }

                @Override
                public void onCancelled(String taskName, List<TrackTransformationInfo> failureExceptions) {
                    VideoTranscoderManager.this.cleanupAsNeeded();

                    progressDialog.dismiss();
                }

                @Override
                public void onError(String taskName, Throwable error, List<TrackTransformationInfo> failureExceptions) {
                    final String failureMessage = error == null || error.getMessage() == null ? "Could not transcode - Unknown Error" : error.getMessage();

                    if (mVideoTranscoderCallback != null)
                        mVideoTranscoderCallback.onFailure(failureMessage);
                    
                    // After the failure is reported, the device's codec names and the requested
                    // width, height and bitrate are gathered into a debug event for diagnosing
                    // encoder setups.
                    MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                    List<String> codecs = new ArrayList<>();
                    for (MediaCodecInfo info : codecList.getCodecInfos()) {
                        codecs.add(info.getName());
                    }

                    Map<String, Object> eventValues = new HashMap<>();
                    eventValues.put("width", videoFileFormat.getInteger(MediaFormat.KEY_WIDTH));
                    eventValues.put("height", videoFileFormat.getInteger(MediaFormat.KEY_HEIGHT));
                    eventValues.put("bitrate", videoFileFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                    eventValues.put("codecNames", codecs);
                    eventValues.put("failureMessage", failureMessage);

                    // findEncoderForFormat returns null when no encoder supports this format, and
                    // then the key is left out of the event.
                    String videoEncoderName = codecList.findEncoderForFormat(videoFileFormat);

                    if (videoEncoderName != null) {
                        eventValues.put("videoEncoderName", videoEncoderName);
                    }

                    NetworkAdaptor.logDebugInfoWithPayload("androidTranscodingException", "androidTranscodingException", eventValues);
                    progressDialog.dismiss();

                    VideoTranscoderManager.this.cleanupAsNeeded();
                }
            }, 100, null);
    }
}
