/*
 * Turns a bitmap into a JPEG in the app's cache directory, uploads it, and reports the new icon's
 * URL or an error. doInBackground writes the file off the main thread. onPostExecute runs on the
 * main thread and either fails at once or hands the file to NetworkAdaptor.uploadClassIcon. A
 * callback passes that call's result on to the listener.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;

/**
 * Uploads a picture as a class icon: JPEG on a background thread, then the upload, whose answer is
 * the icon's URL.
 */
public class UploadClassIconTask extends AsyncTask<Bitmap, Void, File> {

    public interface OnIconUploadedListener {
        void onIconUploaded(String url);

        void onIconUploadFailed(NetworkAdaptor.Error error);
    }

    private final File mFile;
    private final OnIconUploadedListener mListener;

    public UploadClassIconTask(Context context, OnIconUploadedListener listener) {
        // Every task uses the same file name, so each run overwrites the previous JPEG.
        mFile = new File(context.getCacheDir(), "class_icon.jpg");
        mListener = listener;
    }

    @Override
    protected File doInBackground(Bitmap... bitmaps) {
        try (OutputStream out = new FileOutputStream(mFile)) {
            // Only the first bitmap passed to execute is used, and it is saved at JPEG quality 90
            // of 100.
            bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 90, out);
            return mFile;
        } catch (IOException e) {
            // A null result tells onPostExecute that the write failed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File jpeg) {
        NetworkAdaptor.APICallback<PredefinedIcon> callback = new NetworkAdaptor.APICallback<PredefinedIcon>() {
            @Override
            public void success(PredefinedIcon icon) {
                mListener.onIconUploaded(icon.iconUrl);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mListener.onIconUploadFailed(error);
            }
        };
        if (jpeg == null) {
            // A failed write reaches the listener the same way an upload failure does, as an error
            // with no details.
            callback.failure(new NetworkAdaptor.Error(null, null));
        } else {
            NetworkAdaptor.uploadClassIcon(jpeg, callback);
        }
    }
}
