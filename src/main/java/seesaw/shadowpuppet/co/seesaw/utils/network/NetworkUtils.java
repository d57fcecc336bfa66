/*
 * Downloads a list of URLs into local files one at a time on a single worker thread and reports
 * back on the main looper. downloadFiles pairs the two lists by index and calls download for each
 * pair. Through a Handler it posts progress after each file, then either one failure or the finish
 * callback. download streams one OkHttp response body into its file.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads of files the backend's items point at.
 */
public class NetworkUtils {

    /**
     * Called on the main looper: progress (0-100) after each file, then finish, or one failure.
     */
    public interface NetworkUtilsBatchDownloadListener {
        void didFinishDownloadFiles();

        void didFailToDownloadFile(String errorMessage);

        void updateDownloadProgress(int progress);
    }

    /**
     * One shared client serves every download of every batch.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Fetches urls.get(i) into the file paths.get(i), one after the other, on a background thread.
     */
    public static void downloadFiles(final List<String> urls, final List<String> paths, final NetworkUtilsBatchDownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The paths list must be at least as long as urls, since both are read with the same
            // index.
            for (int i = 0; i < urls.size(); i++) {
                try {
                    download(urls.get(i), new File(paths.get(i)));
                } catch (IOException e) {
                    // A non-2xx answer gives a message such as "Could not download <url>: HTTP
                    // 404".
                    final String message = "Could not download " + urls.get(i) + ": " + e.getMessage();
                    mainHandler.post(() -> listener.didFailToDownloadFile(message));
                    // The first failure ends the batch, so later files are not fetched and the
                    // finish callback is never posted.
                    return;
                }
                // This is the whole-number percentage of files done, so three files post 33, 66
                // and then 100.
                final int progress = (i + 1) * 100 / urls.size();
                mainHandler.post(() -> listener.updateDownloadProgress(progress));
            }
            // It is posted only after every file succeeded, and with empty lists it is the only
            // callback.
            mainHandler.post(listener::didFinishDownloadFiles);
        });
        // The queued task still runs to its end, and the worker thread stops after it.
        executor.shutdown();
    }

    private static void download(String url, File file) throws IOException {
        Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute();
        // The body is closed before throwing, because the try-with-resources below is never
        // reached on this path.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("HTTP " + response.code());
        }
        // Closing the byte stream releases the response, and an existing file at the path is
        // overwritten.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
