/*
 * Turns a picked file into a private local copy for a draft item on a background thread, while a
 * non-cancellable loading dialog stays on screen. A video is first checked against size and
 * metadata limits. The file is then copied under a random name into the asset output directory. A
 * PDF copy is also checked for size and for being openable and unencrypted, and its page count is
 * saved on the draft. On success the callback receives the copy's absolute path. On failure the
 * stored error message is shown in an alert whose dismissal calls the callback's error method.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.radaee.pdf.Document;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AudioVideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class ProcessFileTask extends AsyncTask<DraftItem, Float, String> {
    /**
     * Only a weak reference is kept, so a running task does not keep a closed activity in memory.
     */
    private WeakReference<Activity> mWeakActivity;
    private Utils.AsyncTaskCallback<String> mCallback;
    private BaseMaterialDialog mMaterialDialog;
    private DraftItem mDraftItem;
    /**
     * Set by doInBackground just before it returns null, and read in onPostExecute on the main
     * thread to fill the alert.
     */
    private String mErrorMessage;

    public ProcessFileTask(Activity activity, Utils.AsyncTaskCallback<String> callback) {
        mWeakActivity = new WeakReference<>(activity);
        mCallback = callback;
    }

    /**
     * Returns null both when the activity has been collected and when it is finishing, so callers
     * treat either case as "no UI to use".
     */
    private Activity getActivityFromWeakReference() {
        Activity activity = mWeakActivity.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;

    }

    @Override
    protected void onCancelled() {
        // The dialog is never shown if the activity was gone before execution
        if (mMaterialDialog != null) {
            mMaterialDialog.dismiss();
        }
        // The callback is told about the cancellation even when no dialog was ever shown.
        mCallback.cancel();
    }

    @Override
    protected void onPreExecute() {
        Activity activity = getActivityFromWeakReference();
        if (activity == null) {
            return;
        }
        mMaterialDialog = DialogUtils.showLoadingDialog(activity, activity.getString(R.string.processing_indicator_message), null);
        mMaterialDialog.setCancellable(false);
    }

    @Override
    protected String doInBackground(DraftItem... draftItems) {
        Activity activity = getActivityFromWeakReference();
        if (activity == null) {
            return null;
        }
        // Only the first draft item is processed; any others passed to execute are ignored.
        mDraftItem = draftItems[0];
        long fileSize = FileUtils.getFileSize(activity, Uri.parse(mDraftItem.mainComponentUriString));
        // A negative size means the file could not be read, so nothing is copied.
        if (fileSize < 0) {
            mErrorMessage = "Failed to load this item. Please try another one. (error code: -1)";
            return null;
        }
        if (mDraftItem.draftItemType == DraftItem.DraftItemType.Video) {
            AudioVideoUtils.ConstraintExceededType constraintExceededType = AudioVideoUtils.getConstraintExceededTypeFromVideoUri(activity, Uri.parse(mDraftItem.mainComponentUriString));
            final long maxSizeInBytes = FeatureFlagManager.getInstance().evaluateMaxFileSizeInBytes();
            // Only the SIZE and ERROR results stop the task. Any other result falls through to the
            // copy below.
            switch (constraintExceededType) {
                case SIZE:
                    // The limit is shown in decimal megabytes. For example, 200,000,000 bytes
                    // divides by 1,000,000 to give 200.
                    mErrorMessage = activity.getString(R.string.dialog_file_size_limit_exceeded_message,
                            maxSizeInBytes / (1000 * 1000));
                    return null;
                case ERROR:
                    mErrorMessage = activity.getString(R.string.could_not_retrieve_video_info_message);
                    return null;
            }
        }
        File targetDir = CanvasAutoSave.getOutputDirectoryForAsset();
        // A random UUID serves as the copy's file name, so two picks never overwrite each other's
        // copy.
        String uuid = UUID.randomUUID().toString();
        boolean result = FileUtils.copyUri(activity, Uri.parse(mDraftItem.mainComponentUriString), targetDir.getPath(), uuid);
        if (!result) {
            mErrorMessage = "Failed to load this item. Please try another one. (error code: -2)";
            return null;
        }
        File copiedFile = new File(targetDir.getPath(), uuid);
        if (mDraftItem.draftItemType == DraftItem.DraftItemType.PDF) {
            // Both divisions truncate. A 52,428,800-byte file gives 51,200 KB, which is 50 MB and
            // passes. A 53,477,376-byte file gives 51 MB and is rejected. Anything under 51 MiB is
            // accepted.
            long fileSizeInKB = copiedFile.length() / 1024;
            long fileSizeInMB = fileSizeInKB / 1024;
            final long MAX_MEGABYTES = 50;
            if (fileSizeInMB > MAX_MEGABYTES) {
                // A rejected PDF's copy is deleted so it does not stay behind in the output
                // directory.
                copiedFile.delete();
                mErrorMessage = activity.getString(R.string.dialog_pdf_document_size_limit_exceeded, MAX_MEGABYTES);
                return null;
            }
            Document doc = new Document();
            // The document is opened with an empty password, so a PDF that reports itself as
            // encrypted is rejected rather than unlocked.
            doc.Open(copiedFile.getAbsolutePath(), "");
            boolean success = !doc.IsEncrypted() && doc.IsOpened();
            if (!success) {
                mErrorMessage = "Sorry, your PDF file is not valid.";
                // doc.Close() runs on both the invalid and the valid path before returning.
                doc.Close();
                copiedFile.delete();
                return null;
            }
            // The page count is read before the document is closed and is kept on the draft's PDF
            // attachment.
            mDraftItem.s3PdfAttachment.numPages = doc.GetPageCount();
            doc.Close();
        }
        return copiedFile.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String resultFilePath) {
        // The dialog is dismissed before the activity check, so it is not left on screen when the
        // activity is finishing.
        if (mMaterialDialog != null) {
            mMaterialDialog.dismiss();
        }
        Activity activity = getActivityFromWeakReference();
        // When the activity is gone, neither success nor error is sent to the callback.
        if (activity == null) {
            return;
        }
        if (resultFilePath == null) {
            DialogUtils.showAlert(activity, "Can't load item", mErrorMessage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallback.error();
                }
            });
        } else {
            mCallback.success(resultFilePath);
        }
    }
}
