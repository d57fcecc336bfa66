/*
 * Uploads local asset files in two stages: a static entry point asks the API for an upload request
 * matching the file's extension, and its success callback enqueues a background job that streams
 * the file to the URL it returns. Progress and outcome go out as AssetUploadEvent objects on the
 * app-wide event bus. Each event carries the local file path, so a listener can match events to
 * files. The static mSessionKey, set through setSessionKey, gates every job: a job whose key does
 * not match stops streaming at its next chunk. With a null key, any non-empty upload stops before
 * writing its first chunk.
 */
package seesaw.shadowpuppet.co.seesaw.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.model.API.RequestAssetResponse;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Job service that uploads local asset files to the upload URL handed out by the API.
 */
public class S3UploadService extends JobIntentService {
    /**
     * Intent action checked in onHandleWork; an intent with any other action does nothing.
     */
    private static final String ACTION_UPLOAD = "seesaw.shadowpuppet.co.seesaw.service.action.UPLOAD";

    /**
     * Extra keys for the values carried from the API callback into the queued job.
     */
    private static final String EXTRA_ASSET_PATH = "seesaw.shadowpuppet.co.seesaw.service.extra.ASSET_PATH";
    private static final String EXTRA_ASSET_SESSION_KEY = "seesaw.shadowpuppet.co.seesaw.service.extra.SESSION_KEY";
    private static final String EXTRA_REQUEST_ASSET_RESPONSE = "seesaw.shadowpuppet.co.seesaw.service.extra.REQUEST_ASSET_RESPONSE";
    private static final String EXTRA_ASSET_UPLOAD_RETRY_KEY = "seesaw.shadowpuppet.co.seesaw.service.extra.RETRY_KEY";

    /**
     * Key of the session whose uploads may proceed; it is static, so all jobs read the same value.
     * While it is null, no non-empty upload writes any bytes.
     */
    private static Integer mSessionKey = null;

    // Unique job ID for this service.
    static final int JOB_ID = UUID.randomUUID().hashCode();

    /**
     * Starts uploading the local file at the given path, deriving its extension from the path.
     */
    public static void startAssetUpload(Context context, String assetFilePath, int sessionKey) {
        // Delegates with the extension taken from the path, then through the next overload with
        // isRetry false.
        startAssetUpload(context, assetFilePath, sessionKey, FileUtils.getFileExtensionFromPath(assetFilePath));
    }

    /**
     * Uploads with an explicit extension as a first attempt, so the job uses the response's normal
     * upload request.
     */
    public static void startAssetUpload(Context context, String assetFilePath, int sessionKey, String assetFileExtension) {
        startAssetUpload(context, assetFilePath, sessionKey, assetFileExtension, false);
    }

    /**
     * Same as the first overload but lets the caller mark the upload as a retry, so the job swaps
     * in the response's retry upload request.
     */
    public static void startAssetUpload(Context context, String assetFilePath, int sessionKey, boolean isRetry) {
        startAssetUpload(context, assetFilePath, sessionKey, FileUtils.getFileExtensionFromPath(assetFilePath), isRetry);
    }

    /**
     * Posts PENDING synchronously, then requests an upload slot asynchronously; the job is
     * enqueued only from the success callback, so no bytes move until the API replies.
     */
    public static void startAssetUpload(final Context context, final String assetFilePath, final int sessionKey, String assetExtension, final boolean isRetry) {
        AppConfig.getInstance().getEventBus().post(new AssetUploadEvent(null, assetFilePath, AssetUploadEvent.PENDING));

        // The class id is optional: with no class object in the session, the request is sent with
        // null.
        String classId = null;
        if (Session.getInstance().getClassObject() != null) {
            classId = Session.getInstance().getClassObject().classId;
        }
        NetworkAdaptor.requestAssetUpload(classId, assetExtension, new NetworkAdaptor.APICallback<RequestAssetResponse>() {
            @Override
            public void success(RequestAssetResponse assetResponse) {
                // Everything the job needs travels in the intent, because the work runs later on
                // the service's own thread; the response is stored as a Serializable extra and
                // read back with getSerializableExtra.
                Intent intent = new Intent(context, S3UploadService.class);
                intent.setAction(ACTION_UPLOAD);
                intent.putExtra(EXTRA_REQUEST_ASSET_RESPONSE, assetResponse);
                intent.putExtra(EXTRA_ASSET_PATH, assetFilePath);
                intent.putExtra(EXTRA_ASSET_SESSION_KEY, sessionKey);
                intent.putExtra(EXTRA_ASSET_UPLOAD_RETRY_KEY, isRetry);
                // Every upload is enqueued under the same JOB_ID as work for this one service.
                enqueueWork(context, S3UploadService.class, JOB_ID, intent);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // API failure is reported with a null asset id, because no id was handed out.
                AppConfig.getInstance().getEventBus().post(new AssetUploadEvent(null, assetFilePath, AssetUploadEvent.FAILED));
            }
        });
    }

    /**
     * Changing the key makes jobs of the old session stop at their next chunk; null stops all of
     * them.
     */
    public static void setSessionKey(Integer sessionKey) {
        mSessionKey = sessionKey;
    }

    /**
     * Primary public method of this class to triggering the asset upload.
     */
    public static void uploadCanvasAsset(Context context, CanvasAsset canvasAsset, int sessionKey) {
        // Videos start two independent uploads, the media file and its thumbnail, each with its
        // own events; a type not listed starts nothing.
        switch (canvasAsset.type) {
            case "image":
            case "audio":
                startAssetUpload(context, canvasAsset.getUploadAssetUrl(), sessionKey);
                break;
            case "video":
                startAssetUpload(context, canvasAsset.getUploadAssetUrl(), sessionKey);
                startAssetUpload(context, canvasAsset.getThumbnailUrl(), sessionKey);
                break;
        }
    }

    public S3UploadService() {
    }

    /**
     * Runs on the job service's background thread and performs the upload synchronously with the
     * extras placed by startAssetUpload.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        if (ACTION_UPLOAD.equals(action)) {
            RequestAssetResponse requestAssetResponse = (RequestAssetResponse)
                    intent.getSerializableExtra(EXTRA_REQUEST_ASSET_RESPONSE);
            String assetFilePath = intent.getStringExtra(EXTRA_ASSET_PATH);
            // -1 is the fallback when the extra is absent; such a job passes the session check
            // only if mSessionKey is also -1.
            int sessionKey = intent.getIntExtra(EXTRA_ASSET_SESSION_KEY, -1);

            boolean isRetry = intent.getBooleanExtra(EXTRA_ASSET_UPLOAD_RETRY_KEY, false);
            if (isRetry) {
                // override the upload request with a retry request
                requestAssetResponse.uploadRequest = requestAssetResponse.retryS3UploadRequest.uploadRequest;
            }
            handleAssetUpload(requestAssetResponse, assetFilePath, sessionKey);
        }
    }

    /**
     * Handle action of asset upload.
     */
    private void handleAssetUpload(RequestAssetResponse assetResponse, String assetFilePath, int sessionKey) {
        // Declared outside the try block so that finally can release whatever was opened before a
        // failure.
        HttpURLConnection conn = null;
        OutputStream os = null;
        FileInputStream fis = null;
        com.google.common.eventbus.EventBus bus = AppConfig.getInstance().getEventBus();
        // Starting at 0 makes the first chunk always post a progress event.
        long lastProgressUpdateTime = 0;
        int totalBytesWritten = 0;
        try {

            File file = new File(assetFilePath);
            URL url = new URL(assetResponse.uploadRequest.url);

            String fileName =  file.getName();

            conn = (HttpURLConnection) url.openConnection();

            // Headers from the upload request are copied verbatim before Content-Type is set, so a
            // Content-Type among them is replaced by the guessed value.
            for (Map.Entry<String, String> entry : assetResponse.uploadRequest.headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Guessed from the file name's extension; guessContentTypeFromName returns null for an
            // unrecognised one.
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            conn.setRequestProperty("Content-Type", mimeType);

            conn.setRequestMethod(assetResponse.uploadRequest.method);
            conn.setDoOutput(true);
            // Fixed-length mode streams the body as it is written instead of buffering it in
            // memory, and expects exactly file.length() bytes.
            conn.setFixedLengthStreamingMode(file.length());
            os = conn.getOutputStream();
            fis = new FileInputStream(file);

            int bytesRead;
            // Example: a 10,000-byte file is read as 4096, 4096 and 1808 bytes, leaving
            // totalBytesWritten at 10,000. An empty file skips the loop and its session check and
            // goes straight to the response.
            byte[] buffer = new byte[4096];
            while ((bytesRead = fis.read(buffer)) != -1) {
                // bail if this is no longer the active session
                if (!shouldProcessJob(sessionKey)) {
                    // Stopping here posts neither FAILED nor SUCCESS; finally still closes the
                    // streams and disconnects.
                    return;
                }
                os.write(buffer, 0, bytesRead);
                // update the total of bytes written to OutputStream
                totalBytesWritten+= bytesRead;

                // throttle the progress updates to no more than every second
                if (System.currentTimeMillis() - lastProgressUpdateTime >= 1000) {
                    // Carries the running byte total rather than the chunk size, so a listener can
                    // compare it with the file length.
                    bus.post(new AssetUploadEvent(assetResponse.assetS3Id, assetFilePath, AssetUploadEvent.UPLOAD_PROGRESS_UPDATED, totalBytesWritten));
                    lastProgressUpdateTime = System.currentTimeMillis();
                }
            }

            os.flush();
            fis.close();

            // Reading the response code completes the request. Only 200 counts as success, so any
            // other status, including other 2xx codes, posts FAILED.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                bus.post(new AssetUploadEvent(null, assetFilePath, AssetUploadEvent.FAILED, totalBytesWritten));
                return;
            } else {
                bus.post(new AssetUploadEvent(assetResponse.assetS3Id, assetFilePath, AssetUploadEvent.SUCCESS, totalBytesWritten));
            }
        } catch (IOException e) {
            // Any I/O error, including a malformed URL, since MalformedURLException is an
            // IOException, posts FAILED with the bytes sent so far.
            bus.post(new AssetUploadEvent(null, assetFilePath, AssetUploadEvent.FAILED, totalBytesWritten));
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failure closing one stream still lets the other
            // close and the connection disconnect.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * True only when a session key is set and equals the job's key.
     */
    private boolean shouldProcessJob(int sessionKey) {
        return mSessionKey != null && mSessionKey.intValue() == sessionKey;
    }

    /**
     * Event posted on the app event bus for each stage of an upload. Its status is one of the four
     * constants below, and the S3 id is null for PENDING and FAILED.
     */
    public static class AssetUploadEvent {
        public static final String PENDING = "pending";
        public static final String SUCCESS = "success";
        public static final String FAILED = "failed";
        public static final String UPLOAD_PROGRESS_UPDATED = "upload_progress_updated";

        private String mAssetS3Id;
        private String mLocalFilePath;
        private String mAssetUploadStatus;
        private int mBytesWrittenToOutputStream;

        /**
         * The byte count defaults to 0 for events posted before any data is sent.
         */
        AssetUploadEvent(String assetS3Id, String localFilePath, String assetUploadStatus) {
            init(assetS3Id, localFilePath, assetUploadStatus, 0);
        }

        AssetUploadEvent(String assetS3Id, String localFilePath, String assetUploadStatus, int bytesWrittenToOutputStream) {
            init(assetS3Id, localFilePath, assetUploadStatus, bytesWrittenToOutputStream);
        }

        private void init(String assetS3Id, String localFilePath, String assetUploadStatus, int bytesWrittenToOutputStream) {
            mAssetS3Id = assetS3Id;
            mLocalFilePath = localFilePath;
            mAssetUploadStatus = assetUploadStatus;
            mBytesWrittenToOutputStream = bytesWrittenToOutputStream;
        }

        public String getAssetS3Id() {
            return mAssetS3Id;
        }

        public String getAssetUploadStatus() {
            return mAssetUploadStatus;
        }

        public int getBytesWrittenToOutputStream() {
            return mBytesWrittenToOutputStream;
        }

        public String getLocalFilePath() {
            return mLocalFilePath;
        }
    }

}
