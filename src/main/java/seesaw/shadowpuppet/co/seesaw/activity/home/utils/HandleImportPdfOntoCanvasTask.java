/*
 * Imports a PDF in three steps. onPreExecute shows a loading dialog the user cannot cancel.
 * doInBackground copies the URI's bytes into the canvas asset directory under a random name,
 * checks the size and renders pages to PNG files. onPostExecute dismisses the dialog and reports
 * to the callback. The background step hands its outcome to the UI thread through mPdfFilePath,
 * mNumPages and mErrorMessage plus the returned list, where null or an empty list means failure.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagConstants;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Copies a picked PDF next to the other canvas assets and renders its pages (as many as the canvas
 * takes, "max-pages-creative-tools") to images, one canvas background each. The PDF itself is
 * uploaded later, by the creative tools.
 */
public class HandleImportPdfOntoCanvasTask extends AsyncTask<Void, Void, ArrayList<String>> {
    /**
     * The limit is checked on the copied file, so a larger PDF is still copied in full before
     * being refused. 50 MB is 52,428,800 bytes.
     */
    private static final int MAX_MEGABYTES = 50;
    /**
     * Every page image has this width; its height follows the page's aspect ratio.
     */
    private static final int PAGE_WIDTH_PIXELS = 1024;

    /**
     * Exactly one method is called per finished run, and only while the activity is alive and not
     * finishing.
     */
    public interface ImportPDFTaskCallback {
        /**
         * numPages is the PDF's full page count, which can exceed pageImagePaths.size() when the
         * page limit cuts rendering short.
         */
        void importPDFDidSucceed(ArrayList<String> pageImagePaths, String pdfFilePath, int numPages);

        void importPDFDidFail();
    }

    /**
     * Held weakly so the task does not keep a closed activity alive; every step re-reads it and
     * checks for null.
     */
    private final WeakReference<Activity> mWeakActivity;
    private final Uri mPdfUri;
    private final ImportPDFTaskCallback mCallback;
    /**
     * Stays null when the activity was already gone before execute, which is why both the cancel
     * and finish paths check it.
     */
    private BaseMaterialDialog mDialog;
    /**
     * Set only after every page rendered, so it is null on any failure path.
     */
    private String mPdfFilePath;
    private int mNumPages;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private String mErrorMessage;

    public HandleImportPdfOntoCanvasTask(Activity activity, Uri pdfUri, ImportPDFTaskCallback callback) {
        mWeakActivity = new WeakReference<>(activity);
        mPdfUri = pdfUri;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        Activity activity = mWeakActivity.get();
        if (activity != null) {
            mDialog = DialogUtils.showLoadingDialog(activity, activity.getString(R.string.processing_indicator_message), null);
            mDialog.setCancellable(false);
        }
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        // A null return still reaches onPostExecute, which returns early because the activity is
        // gone.
        Activity activity = mWeakActivity.get();
        if (activity == null) {
            return null;
        }
        File directory = CanvasAutoSave.getOutputDirectoryForAsset();
        // A random UUID name keeps repeated imports of the same document from overwriting each
        // other.
        File pdfFile = new File(directory, UUID.randomUUID() + ".pdf");
        // The default message covers a failed copy, a render exception, a failed image save and a
        // PDF with zero pages; only the size check replaces it.
        mErrorMessage = activity.getString(R.string.file_picker_upload_failed_message);
        if (!FileUtils.copyUri(activity, mPdfUri, directory.getPath(), pdfFile.getName())) {
            return null;
        }
        if (pdfFile.length() > MAX_MEGABYTES * 1024L * 1024L) {
            mErrorMessage = activity.getString(R.string.dialog_pdf_document_size_limit_exceeded, MAX_MEGABYTES);
            return null;
        }
        // A limit of zero or less renders nothing, and the empty list then reports as a failure.
        int maxPages = FeatureFlagManager.getInstance().evaluateFlagForIntegerFeature(FeatureFlagConstants.MAX_PAGES_CREATIVE_TOOLS).intValue();
        ArrayList<String> pageImagePaths = new ArrayList<>();
        // Try-with-resources closes the renderer and then the descriptor, even when a page throws.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            mNumPages = renderer.getPageCount();
            // A 30-page PDF with a limit of 10 renders pages 0 to 9, and mNumPages stays 30. After
            // cancel the loop stops early, but AsyncTask then calls onCancelled instead of
            // onPostExecute.
            for (int index = 0; index < Math.min(mNumPages, maxPages) && !isCancelled(); index++) {
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    // Multiplying before dividing keeps precision: a 612 by 792 point page gives
                    // 1024 × 792 / 612 = 1325 pixels high. Dividing first would give 1024 × 1 =
                    // 1024.
                    Bitmap bitmap = Bitmap.createBitmap(PAGE_WIDTH_PIXELS, PAGE_WIDTH_PIXELS * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // The renderer draws only page content, so a page with no background of its
                    // own would otherwise be transparent in the PNG.
                    bitmap.eraseColor(Color.WHITE);
                    // Null clip and transform scale the whole page onto the whole bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    String path = FileUtils.saveImageBitmapToCache(bitmap, Bitmap.CompressFormat.PNG);
                    // One page that cannot be saved fails the entire import, and the paths already
                    // collected are discarded.
                    if (path == null) {
                        return null;
                    }
                    pageImagePaths.add(path);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        mPdfFilePath = pdfFile.getPath();
        return pageImagePaths;
    }

    @Override
    protected void onCancelled() {
        // Only the dialog is dismissed; neither callback method is called after a cancel.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String> pageImagePaths) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        Activity activity = mWeakActivity.get();
        // When the activity is gone or finishing, neither the alert nor the callback happens.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (pageImagePaths == null || pageImagePaths.isEmpty()) {
            DialogUtils.showAlert(activity, activity.getString(R.string.file_picker_upload_failed_title), mErrorMessage);
            mCallback.importPDFDidFail();
        } else {
            mCallback.importPDFDidSucceed(pageImagePaths, mPdfFilePath, mNumPages);
        }
    }
}
