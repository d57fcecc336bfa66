/*
 * Loads a picked image as a bitmap and turns it upright using its EXIF orientation, on a
 * background thread while a non-cancellable loading dialog is shown. To read that orientation, the
 * source is copied to a temporary file in the cache directory under a random name. The rotation is
 * taken from that copy, and the copy is deleted again. On success the draft item receives the
 * rotated bitmap and the callback gets the draft. On failure an alert is shown, and dismissing it
 * calls the callback with null.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.google.common.base.Function;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.UUID;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class ProcessImageTask extends AsyncTask<DraftItem, Float, Bitmap> {
    /**
     * The context is held strongly and is used for the dialog, the cache directory and the alert,
     * so it has to stay valid until the task ends.
     */
    private Context mContext;
    private Function<DraftItem, Void> mCallback;
    private BaseMaterialDialog mMaterialDialog;
    private DraftItem mDraftItem;

    public ProcessImageTask(Context context, Function<DraftItem, Void> callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onCancelled() {
        mMaterialDialog.dismiss();
    }
    @Override
    protected void onPreExecute() {
        mMaterialDialog = DialogUtils.showLoadingDialog(mContext, "Processing...", null );
        mMaterialDialog.setCancellable(false);
    }

    @Override
    protected Bitmap doInBackground(DraftItem... draftItems) {
        mDraftItem = draftItems[0];
        // Decodes the image from the draft's URI with the shared image loader; a null bitmap ends
        // the task as a failure.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(mDraftItem.mainComponentUriString);
        if(bitmap == null) {
            return null;
        }
        File targetDir = mContext.getCacheDir();
        String uuid = UUID.randomUUID().toString();
        boolean result = FileUtils.copyUri(mContext, Uri.parse(mDraftItem.mainComponentUriString), targetDir.getPath(), uuid);
        if(!result) {
            // A failed copy may have left a partial file behind, so that file is removed too.
            new File(targetDir, uuid).delete();
            return null;
        }
        Matrix m = new Matrix();
        // The orientation read from the temporary copy becomes the matrix's rotation. The copy is
        // deleted right after, since only its metadata was needed.
        m.postRotate(ImageUtils.getExifOrientation(targetDir.getPath() + "/" + uuid));
        new File(targetDir, uuid).delete();
        // With filtering on, the rotated result is smoothed; a rotation of zero gives an upright
        // copy of the same size.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    @Override
    protected void onPostExecute(Bitmap resultBitmap) {
        mMaterialDialog.dismiss();
        if(resultBitmap == null) {
            DialogUtils.showAlert(mContext, "Can't load item", "This item can't be loaded.", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallback.apply(null);
                }
            });
        } else {
            // The photo image gets a separate copy, and the composed image takes the rotated
            // bitmap itself. The two do not share pixels.
            mDraftItem.setPhotoImage(Bitmap.createBitmap(resultBitmap));
            mDraftItem.setComposedImage(resultBitmap);
            mCallback.apply(mDraftItem);
        }
    }
}
