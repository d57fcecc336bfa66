/*
 * Imports a picked video into a draft item in stages. First a file task copies it to a local path.
 * Then a probe reads its streams and checks their codecs, and a background task makes a thumbnail.
 * Screen orientation is locked for the whole chain, and every ending path unlocks it and reports
 * to the callback. Each failure after the copy also deletes the local file. On success the draft
 * carries the thumbnail, the size and duration from the probe, and the local path.
 */
package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.home.utils.ProcessFileTask;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class VideoImporter {

    /**
     * Matched exactly, case included, against each stream's codecName in isVideoValid.
     */
    public static List<String> VALID_VIDEO_CODEC = Lists.newArrayList("x264", "h264");
    public static List<String> VALID_AUDIO_CODEC = Lists.newArrayList("aac", "mp3");
    private Activity mActivity;
    /**
     * Overwritten on each importVideo call, so results go to the callback passed most recently.
     */
    private VideoImporterCallback mCallback;
    /**
     * Created lazily on first use and then reused, keeping the video settings chosen at that
     * moment.
     */
    private VideoController2 mVideoChecker;

    public VideoImporter(Activity activity){
        mActivity = activity;
    }

    public void importVideo(final DraftItem draftItem, Uri localAssetUri, VideoImporterCallback callback){
        mCallback = callback;

        // The draft points at the source uri while copying; on success that is replaced by the
        // local copy's path.
        draftItem.draftItemType = DraftItem.DraftItemType.Video;
        draftItem.mainComponentUriString = localAssetUri.toString();

        Function<String, Void> completionBlock = new Function<String, Void>() {
            @Override
            public Void apply(String localPath) {

                // A null path stands for a copy error or a cancel, as well as a success that
                // returned null.
                if (localPath != null) {
                    handleVideoDraftItem(draftItem, localPath);
                } else {
                    Utils.setActivityOrientationLocked(false, mActivity);
                    mCallback.onVideoImporterFailedToImportVideo();
                }
                return null;
            }
        };

        // Orientation stays locked from here until an ending path unlocks it, so a rotation can't
        // recreate the activity mid-import.
        Utils.setActivityOrientationLocked(true, mActivity);
        (new ProcessFileTask(mActivity, new Utils.AsyncTaskCallback<String>() {
            public void success(String localPath) { completionBlock.apply(localPath); }
            public void error() { completionBlock.apply(null); }
            public void cancel() { completionBlock.apply(null); }
        })).execute(draftItem);
    }

    private void handleVideoDraftItem(final DraftItem draftItem, final String localPath){
        if (mVideoChecker == null) {
            Session session = Session.getInstance();
            // Parent sessions always get MEDIUM settings; otherwise the current class object's
            // settings apply.
            MCClass.VideoSettings videoSettings = session.isParentSession() ? MCClass.VideoSettings.MEDIUM : session.getClassObject().getVideoSettings();
            mVideoChecker = new VideoController2(mActivity, videoSettings);
        }

        final BaseMaterialDialog materialDialog = DialogUtils.showLoadingDialog(mActivity, "Processing...", null);
        // Not cancellable because every outcome below dismisses it itself.
        materialDialog.setCancellable(false);

        mVideoChecker.getVideoInfo(localPath, new VideoController2.VideoController2VideoInfoCallback() {
            @Override
            public void onVideoController2DidFailToLoadVideoInfo(String errorMessage) {
                materialDialog.dismiss();
                // The copied file is deleted on each failure here, so a rejected video leaves
                // nothing behind locally.
                new File(localPath).delete();
                DialogUtils.showAlert(mActivity, "Import Error", errorMessage);
                Utils.setActivityOrientationLocked(false, mActivity);
                mCallback.onVideoImporterFailedToImportVideo();
            }

            @Override
            public void onVideoController2DidCollectVideoInfo(final FFProbeOutput videoStreamInfo) {
                if (!isVideoValid(videoStreamInfo)) {
                    materialDialog.dismiss();
                    new File(localPath).delete();
                    Utils.setActivityOrientationLocked(false, mActivity);
                    DialogUtils.showAlert(mActivity, "Invalid Video", "Sorry, we don't support this .MP4 video because of how it was encoded. " +
                            "Seesaw supports .MP4 videos using video codec x264 and audio codecs mp3 or aac. Please re-export your video and try again.");
                    mCallback.onVideoImporterFailedToImportVideo();
                } else {
                    // Create thumbnail
                    (new AsyncTask<Void, Void, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            // Thumbnail decoding runs off the main thread; onPostExecute then
                            // finishes the import on the main thread.
                            return ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            materialDialog.dismiss();
                            // A null bitmap means no frame could be extracted, which is treated as
                            // an invalid video.
                            if (bitmap == null) {
                                new File(localPath).delete();
                                DialogUtils.showAlert(mActivity, "Invalid Video", "Failed to create video thumbnail.");
                                mCallback.onVideoImporterFailedToImportVideo();
                            } else {
                                draftItem.setPhotoImage(bitmap);
                                // isVideoValid already required exactly one video stream, so index
                                // 0 is that stream.
                                Stream videoStream = videoStreamInfo.getVideoStreams().get(0);
                                draftItem.videoSize = new Size(videoStream.width, videoStream.height);
                                // If the probe duration is fractional, the cast drops the
                                // fraction, e.g. 12.7 becomes 12.
                                draftItem.videoDuration = (long) videoStreamInfo.format.duration;
                                draftItem.mainComponentUriString = localPath;
                                mCallback.onVideoImporterDidImportVideo(draftItem);
                            }
                            // Reached on both outcomes, ending the lock taken in importVideo.
                            Utils.setActivityOrientationLocked(false, mActivity);
                        }
                    }).execute();
                }
            }
        });
    }

    /**
     * Exactly one video stream with a listed codec is required, e.g. one h264 stream passes, while
     * two h264 streams or one stream of any other codec fails.
     */
    private static boolean isVideoValid(FFProbeOutput videoStreamInfo){
        List<Stream> videoStreams = videoStreamInfo.getVideoStreams();
        List<Stream> audioStreams = videoStreamInfo.getAudioStreams();

        if (videoStreams.size() != 1) { // should only have one video stream
            return false;
        }

        Stream videoStream = videoStreams.get(0);
        if (!VideoImporter.VALID_VIDEO_CODEC.contains(videoStream.codecName)) {
            return false;
        }

        // Zero audio streams passes, but every stream present must match: h264 with aac plus mp3
        // passes, and adding any other audio codec fails.
        if (audioStreams.size() > 0) { // may have 0-N audio streams
            for (Stream audioStream : audioStreams) {
                if (!VideoImporter.VALID_AUDIO_CODEC.contains(audioStream.codecName)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Each import ends in exactly one of these calls: success from the thumbnail step, or failure
     * from any earlier check.
     */
    public interface VideoImporterCallback {

        void onVideoImporterDidImportVideo(DraftItem item);
        void onVideoImporterFailedToImportVideo();
    }
}
