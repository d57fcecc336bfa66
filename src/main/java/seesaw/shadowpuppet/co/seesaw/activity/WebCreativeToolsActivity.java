/*
 * Hosts the web creative-tools canvas inside a WebCreativeToolsWebView and acts as that view's
 * native callback. The page asks for photos, videos, picked files, audio recordings, permissions,
 * alerts and log writes, and the activity replies through respondToAction using the message id the
 * request carried. Each local file added to the canvas is handed to S3UploadService under one
 * session key. Upload events arriving on the event bus keep mFileUploadMap current, and when Done
 * or Save Draft is pressed the page's reply is held until every on-canvas upload has succeeded.
 * Canvas state is autosaved through CanvasAutoSave and restored, with its uploads restarted, when
 * the page asks for its starting data, while state that must survive recreation goes through
 * onSaveInstanceState and onCreate.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.PermissionRequest;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposePhotoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposePhotoCameraXActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeVideoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.model.API.WebCollectionUploadData;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.S3FileUpload;
import seesaw.shadowpuppet.co.seesaw.model.VideoInfoObject;
import seesaw.shadowpuppet.co.seesaw.service.S3UploadService;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AudioTranscoderManager;
import seesaw.shadowpuppet.co.seesaw.utils.AudioVideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.ChooserUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FilePickerUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.VideoTranscoderManager;
import seesaw.shadowpuppet.co.seesaw.utils.WebviewLogger;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptPreviewDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public class WebCreativeToolsActivity extends AppCompatActivity implements WebCreativeToolsWebView.WebDrawingCanvasCallback {
    private static final String LOG_TAG = WebCreativeToolsActivity.class.getSimpleName();
    /**
     * Bundle key for the upload session key, so a recreated activity keeps the key its earlier
     * uploads were started with.
     */
    private static final String S3_UPLOAD_SERVICE_SESSION_KEY = "S3_UPLOAD_SERVICE_SESSION_KEY";
    /**
     * Holds the not-yet-written autosave; created lazily in updateAutoSaveData, flushed and
     * dropped by cancelAutoSaveTimer.
     */
    private CanvasAutoSave.Timer mAutoSaveTimer;
    private HashMap<String, S3FileUpload> mFileUploadMap = new HashMap<>();
    /**
     * Non-null only between setupLogAssetUploadsHandlerIfNeeded and the single log call that nulls
     * it again.
     */
    private LogUploadProgressHandler mLogAssetUploadInfoHandler;
    private BaseMaterialDialog mProgressView;
    /**
     * The web view's latest media permission request, answered in the default branch of
     * onRequestPermissionsResult.
     */
    private PermissionRequest mPermissionRequest;
    private DraftItem mDraftItem;
    private PlusFeatureAccess mPlusFeatureAccess;
    /**
     * Set just before the camera is launched and cleared after every activity result or on
     * permission denial, so a photo result is only delivered while a request is waiting.
     */
    private String mTakePhotoMessageId;
    private String mTakeVideoMessageId;
    /**
     * Non-null means Done or Save Draft was pressed and the page is waiting for the upload map;
     * see hasPressedDoneButton.
     */
    private String mDonePressedMessageId;
    /**
     * Kept so onDestroy can cancel a dashboard refresh still in flight.
     */
    private NetworkAdaptor.APICallback mRefreshDashboardCallback;
    private UpdateUploadProgressHandler mUpdateUploadProgressHandler;
    /**
     * Set when the file picker is launched (or restored from autosave); its message id is the one
     * answered with the picked assets, after which it is set to null.
     */
    private WebCreativeToolsWebView.WebDrawingPageLimitsInfo mPageLimitsInfo;
    /**
     * When true, the next plus-promo request refreshes the dashboard again instead of replying
     * straight away.
     */
    private boolean mDidFailDashboardRequest;
    /**
     * Random int passed with every upload call and to mWebView.configure; saved in the instance
     * state so a recreated activity reuses it.
     */
    private int mS3UploadServiceSessionKey;
    /**
     * Image paths from the starting intent; each is uploaded in onCreate and sent to the page as
     * full-screen backgrounds.
     */
    private ArrayList<String> mFilePathsForImageBackgrounds;
    private CanvasAsset mCanvasAssetForVideoBackground;
    /**
     * Audio asset built from the starting intent's audio URI once it has been copied and possibly
     * transcoded; sent as canvasAudioData.
     */
    private CanvasAsset mInitialAudioCanvasAsset;
    private String mCurrentCreativeTool;
    private String mInitialCreativeTool;
    /**
     * Id of the page's microphone-permission request, answered on grant or rejection and then
     * cleared.
     */
    private String mAudioPermissionMessageId;
    /**
     * Id of the page's audio-file request, answered by addAudioFileToCanvas once the picked file
     * is processed.
     */
    private String mAddAudioToObjectMessageId;
    private WebCreativeToolsWebView mWebView;

    // Only used for logging errors
    private int mNumberOfReactErrorsCount = 0;
    private int mNumberOfJSErrorsCount = 0;

    /**
     * Periodic retry timer; see startRetryFailedUploadsTimer.
     */
    private Timer mRetryFailedUploadsTimer;
    /*
     * Consts
     */
    private static final String PAGE_LIMITS_INFO_KEY = "PAGE_LIMITS_INFO_KEY";
    /**
     * Bundle keys used only by onSaveInstanceState and onCreate.
     */
    private static final String FILE_UPLOAD_MAP_KEY = "FILE_UPLOAD_MAP";
    private static final String REACT_ERRORS_COUNT_KEY = "REACT_ERRORS_COUNT_KEY";
    private static final String JS_ERRORS_COUNT_KEY = "JS_ERRORS_COUNT_KEY";
    /**
     * These two are keys of the map returned by getAssetUploadsBytesInfo, not bundle keys.
     */
    private static final String ASSETS_INFO_UPLOADED_BYTES_KEY = "ASSETS_INFO_UPLOADED_BYTES_KEY";
    private static final String ASSETS_INFO_TOTAL_BYTES_KEY = "ASSETS_INFO_TOTAL_BYTES_KEY";
    /**
     * Intent extra that carries the web message id into the plus promo activity and back out in
     * its result.
     */
    private static final String PLUS_ACTIVATED_MESSAGE_ID_KEY = "PLUS_ACTIVATED_MESSAGE_ID_KEY";

    // Public Const
    public static final String CREATIVE_TOOL_LINK = "link";
    public static final String CREATIVE_TOOL_DRAWING_TOOL = "drawing";
    public static final String CREATIVE_TOOL_VIDEO_CAMERA = "video_camera";
    public static final String INITIAL_SELECTED_TOOL_KEY = "INITIAL_TOOL";
    public static final String CURRENT_SELECTED_TOOL_KEY = "CURRENT_TOOL";
    public static final String DID_FAIL_DASHBOARD_REQUEST_KEY = "DID_FAIL_DASHBOARD_REQUEST_KEY";
    public static final String IMAGES_FOR_BACKGROUNDS_KEY = "IMAGES_FOR_BACKGROUNDS_KEY";
    public static final String VIDEO_FOR_BACKGROUND_KEY = "VIDEO_FOR_BACKGROUND_KEY";
    public static final String VIDEO_URI_FOR_BACKGROUND_KEY = "VIDEO_URI_FOR_BACKGROUND_KEY";
    public static final String AUDIO_URI_FOR_BACKGROUND_KEY = "AUDIO_URI_FOR_BACKGROUND_KEY";
    /**
     * Not a key: this string is sent as the reply value when the page asks about plus access.
     */
    public static final String HAS_PLUS_ACCESS = "hasAccessToPlus";
    public static final String PLUS_FEATURE_ACCESS_KEY = "PLUS_FEATURE_ACCESS";

    /**
     * Pushes the combined upload fraction to the web view once a second while the Done overlay is
     * visible. The runnable re-posts itself until finishUpdatingProgress removes it and clears the
     * activity reference.
     */
    private static class UpdateUploadProgressHandler extends Handler {
        private WebCreativeToolsActivity mCreativeToolsActivity;
        private Runnable mUpdateProgressRunnable;

        UpdateUploadProgressHandler(WebCreativeToolsActivity creativeToolsActivity) {
            mCreativeToolsActivity = creativeToolsActivity;
            mUpdateProgressRunnable = () -> {
                // A runnable that is already running when finishUpdatingProgress clears the
                // reference stops here without posting again.
                if (mCreativeToolsActivity == null) return;

                float uploadPercentage = calculateUploadPercentage();
                mCreativeToolsActivity.mWebView.onUpdateAssetsUploadProgress(uploadPercentage);
                postDelayed(mUpdateProgressRunnable, 1000);
            };
        }

        private float calculateUploadPercentage() {
            Map<String, Integer> bytesInfo = mCreativeToolsActivity.getAssetUploadsBytesInfo();

            // Returns a fraction rather than a percent: 300_000 of 1_200_000 bytes gives 0.25. The
            // total is clamped to at least the uploaded count, so reported bytes beyond the summed
            // file sizes do not push it above 1.
            return ((float) (bytesInfo.get(ASSETS_INFO_UPLOADED_BYTES_KEY)) / bytesInfo.get(ASSETS_INFO_TOTAL_BYTES_KEY));
        }

        /**
         * Hides the overlay, stops the repeating runnable and drops the activity reference;
         * callers discard or replace the handler after this.
         */
        public void finishUpdatingProgress() {
            mCreativeToolsActivity.mWebView.onHideAssetsUploadProgress();
            removeCallbacks(mUpdateProgressRunnable);
            mCreativeToolsActivity = null;
        }

        /**
         * Shows the overlay at once with the current value; removing callbacks first keeps a
         * repeated start from running two chains of runnables.
         */
        public void startUpdatingProgress() {
            mCreativeToolsActivity.mWebView.onShowAssetsUploadProgress(calculateUploadPercentage());
            removeCallbacks(mUpdateProgressRunnable);
            postDelayed(mUpdateProgressRunnable, 1000);
        }
    }

    /**
     * Snapshots the upload state when Done is pressed and, on log, reports it together with the
     * final byte counts and elapsed time.
     */
    private static class LogUploadProgressHandler {
        private long mStartTimeInMillis;
        private int mTotalAssetsCount;
        private int mInitialUploadedBytes;
        private int mInitialTotalExpectedBytes;

        LogUploadProgressHandler(long startTimeInMillis, int initialUploadedBytes, int initialTotalExpectedBytes, int totalAssetsCount) {
            mStartTimeInMillis = startTimeInMillis;
            mInitialUploadedBytes = initialUploadedBytes;
            mInitialTotalExpectedBytes = initialTotalExpectedBytes;
            mTotalAssetsCount = totalAssetsCount;
        }

        public void log(boolean cancelledEarly, int finalUploadedBytes, int finalTotalExpectedBytes) {
            Map<String, Object> logInfo = new HashMap<>();
            logInfo.put("initialUploadedBytes", mInitialUploadedBytes);
            logInfo.put("initialTotalExpectedBytes", mInitialTotalExpectedBytes);
            logInfo.put("uploadItemCount", mTotalAssetsCount);
            logInfo.put("finalUploadedBytes", finalUploadedBytes);
            logInfo.put("finalTotalExpectedBytes", finalTotalExpectedBytes);
            logInfo.put("cancelledEarly", cancelledEarly);

            // Elapsed time is sent in whole seconds by integer division, so 2_900 ms is logged as
            // 2.
            NetworkAdaptor.logDebugInfoWithTiming("asset-upload-progress-timing", "Upload Progress Overlay", (System.currentTimeMillis() - mStartTimeInMillis) / 1000, logInfo);
        }
    }

    /**
     * Describes one picked file and how the background task should upload it: as an image or video
     * copied from its content URI, or as a video already transcoded to a local path.
     */
    private static class FilePickerAssetUploadInfo {
        public enum AssetType {
            IMAGE_URI,
            VIDEO_URI,
            VIDEO_PATH,
            NONE,
        }

        private Uri mAssetUri;
        private String mVideoPath;
        private String mVideoThumbnailPath;

        private AssetType mAssetType = AssetType.NONE;

        /**
         * The type comes from the content resolver; an unknown (null) type or a document type
         * gives NONE, which the task turns into a missing asset and a failure alert.
         */
        FilePickerAssetUploadInfo(Context context, Uri assetUri) {
            mAssetUri = assetUri;
            String mimeType = context.getContentResolver().getType(mAssetUri);
            if (mimeType == null) {
                mAssetType = AssetType.NONE;
                return;
            }
            // Get the type of the canvas asset type based on the mime type
            CanvasAsset.AssetType assetType = CanvasAsset.getTypeFromMimeType(mimeType);

            // Assign the mAssetType
            switch (assetType) {
                case IMAGE:
                    mAssetType = AssetType.IMAGE_URI;
                    break;
                case VIDEO:
                    mAssetType = AssetType.VIDEO_URI;
                    break;
                case NONE:
                case DOCUMENT:
                    mAssetType = AssetType.NONE;
                    break;
                default:
                    break;
            }
        }

        /**
         * Used only for a video that was transcoded first, so the task uploads the local file and
         * its thumbnail instead of copying from the URI.
         */
        FilePickerAssetUploadInfo(Uri assetUri, String videoPath, String videoThumbnailPath) {
            mAssetUri = assetUri;
            mVideoPath = videoPath;
            mVideoThumbnailPath = videoThumbnailPath;
            mAssetType = AssetType.VIDEO_PATH;
        }

        public AssetType getAssetType() {
            return mAssetType;
        }

        public Uri getAssetUri() {
            return mAssetUri;
        }

        public String getVideoPath() {
            return mVideoPath;
        }

        public String getVideoThumbnailPath() {
            return mVideoThumbnailPath;
        }
    }

    /**
     * Copies picked files into the cache and starts their uploads off the main thread, then
     * answers the page's file-picker message with the assets JSON. A weak reference is held so a
     * task outliving the activity does not keep it alive, and each phase checks it again.
     */
    private static class HandleFilePickerAssetsTask extends AsyncTask<Void, Void, List<JSONObject>> {
        private WeakReference<WebCreativeToolsActivity> mWeakCreativeToolsActivity;
        private List<FilePickerAssetUploadInfo> mAssetUploadInfos;
        private boolean mFailedToAddAllAssets;
        private boolean mShowFileSizeTooBigAlert;
        private boolean mShowAlreadyHasVideoAlertMessage;

        private String mErrorTitle;
        private String mErrorMessage;

        HandleFilePickerAssetsTask(WebCreativeToolsActivity creativeToolsActivity, List<FilePickerAssetUploadInfo> assetUploadInfos, boolean showAlreadyHasVideoAlertMessage, boolean failedToAddAllAssets, boolean showFileSizeTooBigAlert) {
            mWeakCreativeToolsActivity = new WeakReference<>(creativeToolsActivity);
            mAssetUploadInfos = assetUploadInfos;
            mShowAlreadyHasVideoAlertMessage = showAlreadyHasVideoAlertMessage;
            mFailedToAddAllAssets = failedToAddAllAssets;
            mShowFileSizeTooBigAlert = showFileSizeTooBigAlert;
        }

        /**
         * Returns null once the activity has been collected or is finishing, which makes
         * doInBackground and onPostExecute stop early.
         */
        private WebCreativeToolsActivity getWebCreativeToolsActivity() {
            WebCreativeToolsActivity webCreativeToolsActivity = mWeakCreativeToolsActivity.get();
            if (webCreativeToolsActivity != null && !webCreativeToolsActivity.isFinishing()) {
                return webCreativeToolsActivity;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The spinner shown here is not cancellable and is hidden at the end of onPostExecute.
            WebCreativeToolsActivity creativeToolsActivity = getWebCreativeToolsActivity();
            creativeToolsActivity.showProgressSpinner(true, false);
        }

        /**
         * Each info becomes a CanvasAsset whose upload is started; a null asset or a JSON failure
         * sets the failure flag. With three picked files where one image cannot be cached, two
         * asset objects are returned and the failure alert is shown.
         */
        @Override
        protected List<JSONObject> doInBackground(Void... arguments) {
            WebCreativeToolsActivity creativeToolsActivity = getWebCreativeToolsActivity();
            if (creativeToolsActivity == null) return null;

            List<JSONObject> addedAssetsJson = new ArrayList<>();
            for (FilePickerAssetUploadInfo assetUploadInfo : mAssetUploadInfos) {
                CanvasAsset canvasAsset = null;
                switch (assetUploadInfo.getAssetType()) {
                    case IMAGE_URI:
                        canvasAsset = creativeToolsActivity.startImageAssetUploadFromUri(assetUploadInfo.getAssetUri());
                        break;
                    case VIDEO_URI:
                        // A video copy failure is only printed; the asset stays null and is
                        // counted as a failure below.
                        try {
                            canvasAsset = creativeToolsActivity.startVideoAssetUploadFromUri(assetUploadInfo.getAssetUri());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case VIDEO_PATH:
                        canvasAsset = new CanvasAsset(assetUploadInfo.getVideoPath(), assetUploadInfo.getVideoThumbnailPath(), CanvasAsset.VideoOrigin.FILE_UPLOAD, false);
                        S3UploadService.uploadCanvasAsset(creativeToolsActivity, canvasAsset, creativeToolsActivity.mS3UploadServiceSessionKey);
                        break;
                    default:
                        break;
                }
                if (canvasAsset != null) {
                    try {
                        addedAssetsJson.add(canvasAsset.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mFailedToAddAllAssets = true;
                    }
                } else {
                    mFailedToAddAllAssets = true;
                }
            }

            FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();

            // Only one alert is prepared: a failed asset outranks the file-size notice.
            if (mFailedToAddAllAssets) {
                mErrorTitle = creativeToolsActivity.getString(R.string.file_picker_upload_failed_title);
                mErrorMessage = creativeToolsActivity.getString(R.string.file_picker_upload_failed_message);
            } else if (mShowFileSizeTooBigAlert) {
                long fileSizeLimitInBytes = featureFlagManager.evaluateMaxFileSizeInBytes();
                mErrorTitle = creativeToolsActivity.getString(R.string.dialog_file_size_limit_exceeded_title);
                // The limit is shown in decimal megabytes by integer division, so 250_000_000
                // bytes reads as 250.
                mErrorMessage = creativeToolsActivity.getString(R.string.dialog_file_size_limit_exceeded_message, fileSizeLimitInBytes / 1_000_000);
            }

            return addedAssetsJson;
        }

        @Override
        protected void onPostExecute(List<JSONObject> addedAssetsJson) {
            WebCreativeToolsActivity creativeToolsActivity = getWebCreativeToolsActivity();
            if (creativeToolsActivity == null) return;
            if (mErrorTitle != null || mErrorMessage != null) {
                DialogUtils.showAlert(creativeToolsActivity, mErrorTitle, mErrorMessage);
            }
            if (addedAssetsJson != null) {
                JSONObject assetsJson = new JSONObject();
                JSONArray addedAssetsArray = new JSONArray();
                if (!addedAssetsJson.isEmpty()) {
                    addedAssetsArray = new JSONArray(addedAssetsJson);
                }
                try {
                    assetsJson.put("assets", addedAssetsArray);
                    assetsJson.put("showAlreadyHasVideoAlertMessage", mShowAlreadyHasVideoAlertMessage);
                    // The reply goes to the message id saved with the page limits when the picker
                    // was launched.
                    creativeToolsActivity.mWebView.respondToAction(creativeToolsActivity.mPageLimitsInfo.getMessageId(), assetsJson);
                    // Cleared after replying so a later picker launch starts from fresh page
                    // limits.
                    creativeToolsActivity.mPageLimitsInfo = null;
                } catch (JSONException e) {
                    DialogUtils.showAlert(creativeToolsActivity,
                            creativeToolsActivity.getString(R.string.file_picker_upload_failed_title),
                            creativeToolsActivity.getString(R.string.file_picker_upload_failed_message));
                }

            }

            creativeToolsActivity.showProgressSpinner(false);
        }
    }

    /**
     * Result of transcodeVideoAtUri: success carries the transcoded file and its thumbnail,
     * failure a message.
     */
    private static abstract class VideoTranscodeCallback {
        public abstract void success(String transcodedVideoPath, String thumbnailPath);

        public abstract void failure(String failureMessage);
    }

    /**
     * Cancelled and nulled in onDestroy so no transcode finishes into a destroyed activity.
     */
    private VideoTranscoderManager mVideoTranscoderManager;

    /**
     * Restores saved state on recreation or reads the starting intent on a fresh start, then
     * configures the web view once its starting assets are known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_creative_tools);
        mVideoTranscoderManager =  new VideoTranscoderManager();
        mWebView = findViewById(R.id.mobile_creative_tools_web_view);
        // Needed for handleAssetUploadEvent to receive upload events; unregistered in onDestroy.
        AppConfig.getInstance().getEventBus().register(this);

        Intent startingIntent = getIntent();

        if (savedInstanceState != null) {
            // Reusing the saved key keeps the uploads started before recreation in the same
            // session, and the web view is configured at once.
            mS3UploadServiceSessionKey = savedInstanceState.getInt(S3_UPLOAD_SERVICE_SESSION_KEY);
            mWebView.configure(this, mS3UploadServiceSessionKey);

            mDraftItem = (DraftItem) savedInstanceState.getSerializable("DRAFT_ITEM");

            mInitialCreativeTool = savedInstanceState.getString(INITIAL_SELECTED_TOOL_KEY);
            mCurrentCreativeTool = savedInstanceState.getString(CURRENT_SELECTED_TOOL_KEY);
            // The restored map replaces the empty one created by the field initializer.
            mFileUploadMap = (HashMap<String, S3FileUpload>) savedInstanceState.getSerializable(FILE_UPLOAD_MAP_KEY);
            mPlusFeatureAccess = (PlusFeatureAccess) savedInstanceState.getSerializable(PLUS_FEATURE_ACCESS_KEY);
            mDidFailDashboardRequest = savedInstanceState.getBoolean(DID_FAIL_DASHBOARD_REQUEST_KEY);
            mPageLimitsInfo = (WebCreativeToolsWebView.WebDrawingPageLimitsInfo) savedInstanceState.getSerializable(PAGE_LIMITS_INFO_KEY);
            mNumberOfReactErrorsCount = savedInstanceState.getInt(REACT_ERRORS_COUNT_KEY, 0);
            mNumberOfJSErrorsCount = savedInstanceState.getInt(JS_ERRORS_COUNT_KEY, 0);
        } else {
            mDraftItem = (DraftItem) startingIntent.getSerializableExtra("DRAFT_ITEM");

            mInitialCreativeTool = startingIntent.getStringExtra(INITIAL_SELECTED_TOOL_KEY);

            mPlusFeatureAccess = (PlusFeatureAccess) startingIntent.getSerializableExtra(PLUS_FEATURE_ACCESS_KEY);
            mFilePathsForImageBackgrounds = startingIntent.getStringArrayListExtra(IMAGES_FOR_BACKGROUNDS_KEY);
            mCanvasAssetForVideoBackground = (CanvasAsset) startingIntent.getSerializableExtra(VIDEO_FOR_BACKGROUND_KEY);

            Uri initialCanvasVideoUri = startingIntent.getParcelableExtra(VIDEO_URI_FOR_BACKGROUND_KEY);
            Uri initialCanvasAudioUri = startingIntent.getParcelableExtra(AUDIO_URI_FOR_BACKGROUND_KEY);

            FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
            // With persistent autosave off, stale autosave data is removed. cleanupData also sets
            // the upload session key to null, which is why it must run before the new key is set
            // below.
            if (!featureFlagManager.evaluateFlagForBooleanFeature("mobile-persistent-creative-tools-autosave")) {
                // We need to clean out any leftover autosaved data from a previous stored object
                cleanupData();
            }

            // A UUID's hashCode gives a random int session key for this run.
            mS3UploadServiceSessionKey = UUID.randomUUID().hashCode();
            S3UploadService.setSessionKey(mS3UploadServiceSessionKey);

            // For a starting video or audio URI, configure is called only after the file has been
            // copied or transcoded, inside those helpers' callbacks; otherwise the web view is
            // configured immediately.
            if (initialCanvasVideoUri != null) {
                handleInitialLoadCanvasVideoAtUri(initialCanvasVideoUri);
            } else if (initialCanvasAudioUri != null) {
                handleInitialLoadCanvasAudioAtUri(initialCanvasAudioUri);
            } else {
                mWebView.configure(this, mS3UploadServiceSessionKey);

                if (mDraftItem != null) {
                    // Upload the pdf asset to get its S3 Id.
                    if (mDraftItem.pdfFileUrl != null) {
                        S3UploadService.startAssetUpload(this, mDraftItem.pdfFileUrl, mS3UploadServiceSessionKey, "pdf");
                    }
                }

                // Image backgrounds take priority; the video background is uploaded only when no
                // image list was passed.
                if (mFilePathsForImageBackgrounds != null) {
                    for (String imagePath : mFilePathsForImageBackgrounds) {
                        S3UploadService.startAssetUpload(this, imagePath, mS3UploadServiceSessionKey);
                    }
                } else if (mCanvasAssetForVideoBackground != null) {
                    S3UploadService.uploadCanvasAsset(this, mCanvasAssetForVideoBackground, mS3UploadServiceSessionKey);
                }
            }
        }
    }

    /**
     * Copies and possibly transcodes the audio, then builds the canvas asset, starts its upload
     * and configures the web view, all inside the callback. If the copy fails,
     * transcodeAndUploadAudioUri shows its own alert and the callback is not run.
     */
    private void handleInitialLoadCanvasAudioAtUri(Uri initialCanvasAudioUri) {
        transcodeAndUploadAudioUri(initialCanvasAudioUri, audioPath -> {
            mInitialAudioCanvasAsset = new CanvasAsset(audioPath);
            S3UploadService.uploadCanvasAsset(WebCreativeToolsActivity.this,
                    mInitialAudioCanvasAsset,
                    mS3UploadServiceSessionKey);
            mWebView.configure(this, mS3UploadServiceSessionKey);
            return null;
        });
    }

    /**
     * Transcodes the video when the manager supports the URI, otherwise copies it as is. Any
     * failure shows an alert whose button configures the web view, so the canvas still opens
     * without the video.
     */
    private void handleInitialLoadCanvasVideoAtUri(Uri initialCanvasVideoUri) {
        FunctionUtils.SimpleCallback failureCallback = () -> {
            DialogUtils.showAlert(
                WebCreativeToolsActivity.this,
                getString(R.string.file_picker_upload_failed_title),
                getString(R.string.file_picker_upload_failed_message),
                view -> mWebView.configure(this, mS3UploadServiceSessionKey)
            );
        };

        if (VideoTranscoderManager.canTranscodeUri(this, initialCanvasVideoUri)) {
            transcodeVideoAtUri(initialCanvasVideoUri, new VideoTranscodeCallback() {
                @Override
                public void failure(String errorMessage) {
                    failureCallback.apply();
                }

                @Override
                public void success(String transcodedVideoPath, String thumbnailPath) {
                    mCanvasAssetForVideoBackground = new CanvasAsset(transcodedVideoPath, thumbnailPath, CanvasAsset.VideoOrigin.FILE_UPLOAD, true);
                    S3UploadService.uploadCanvasAsset(WebCreativeToolsActivity.this, mCanvasAssetForVideoBackground, mS3UploadServiceSessionKey);
                    mWebView.configure(WebCreativeToolsActivity.this, mS3UploadServiceSessionKey);
                }
            });
        } else {
            try {
                mCanvasAssetForVideoBackground = startVideoAssetUploadFromUri(initialCanvasVideoUri);
                mWebView.configure(this, mS3UploadServiceSessionKey);
            } catch (Exception e) {
                failureCallback.apply();
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves what onCreate reads back on recreation; mCurrentCreativeTool is included so the page
     * can be told which tool was open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("DRAFT_ITEM", mDraftItem);
        outState.putSerializable(INITIAL_SELECTED_TOOL_KEY, mInitialCreativeTool);
        outState.putString(CURRENT_SELECTED_TOOL_KEY, mCurrentCreativeTool);
        outState.putSerializable(FILE_UPLOAD_MAP_KEY, mFileUploadMap);
        outState.putSerializable(PLUS_FEATURE_ACCESS_KEY, mPlusFeatureAccess);
        outState.putBoolean(DID_FAIL_DASHBOARD_REQUEST_KEY, mDidFailDashboardRequest);
        outState.putInt(S3_UPLOAD_SERVICE_SESSION_KEY, mS3UploadServiceSessionKey);
        outState.putSerializable(PAGE_LIMITS_INFO_KEY, mPageLimitsInfo);
        outState.putInt(REACT_ERRORS_COUNT_KEY, mNumberOfReactErrorsCount);
        outState.putInt(JS_ERRORS_COUNT_KEY, mNumberOfJSErrorsCount);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Marks the creative tools as in use for session debugging; followExternalLink and
        // cleanupData change this state later.
        Crashlytics.getInstance().logScreen(this);
        Session.getInstance().setSessionDebugLastCreativeToolsStateKey(Session.DebugInfoCreativeToolsState.IN_USE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Periodically retry failed uploads while the activity is in the foreground
        startRetryFailedUploadsTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Flushing the autosave here writes pending canvas data before the app can be backgrounded
        // or killed.
        cancelAutoSaveTimer();
        cancelRetryFailedUploadsTimer();

        if (mWebView != null) {
            mWebView.onWillEnterBackground();
        }
    }

    @Override
    protected void onDestroy() {
        // Each pending piece of work is stopped before the event bus is left and the web view
        // destroyed, so no late callback touches a torn-down activity.
        cancelRetryFailedUploadsTimer();

        if (mRefreshDashboardCallback != null) {
            mRefreshDashboardCallback.cancel();
        }

        if (mHandleFilePickerAssetsTask != null) {
            mHandleFilePickerAssetsTask.cancel(true);
        }

        if (mUpdateUploadProgressHandler != null) {
            mUpdateUploadProgressHandler.finishUpdatingProgress();
            mUpdateUploadProgressHandler = null;
        }

        cancelAutoSaveTimer();

        mVideoTranscoderManager.cancelTranscode();
        mVideoTranscoderManager = null;

        AppConfig.getInstance().getEventBus().unregister(this);

        mWebView.onDestroy();
        super.onDestroy();
    }

    private void cancelRetryFailedUploadsTimer() {
        if (mRetryFailedUploadsTimer != null) {
            mRetryFailedUploadsTimer.cancel();
            mRetryFailedUploadsTimer = null;
        }
    }

    /**
     * Ticks on the Timer's own thread, first after 30 s and then every 30 s, and posts each retry
     * to the main thread. Creating it only when null keeps a single timer even when onResume
     * repeats. It is stopped in onPause, onDestroy, cleanupData and on Done or Save Draft, and only
     * onResume starts it again.
     */
    private void startRetryFailedUploadsTimer() {
        if (mRetryFailedUploadsTimer == null) {
            mRetryFailedUploadsTimer = new Timer();
            mRetryFailedUploadsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(WebCreativeToolsActivity.this::retryFailedUploads);
                }
            }, 30_000, 30_000);
        }
    }

    /**
     * executePending runs before cancel, so the last scheduled autosave is written instead of
     * being dropped.
     */
    private void cancelAutoSaveTimer() {
        if (mAutoSaveTimer != null) {
            mAutoSaveTimer.executePending();
            mAutoSaveTimer.cancel();
            mAutoSaveTimer = null;
        }
    }

    /**
     * super is not called, so back does not finish the activity here; the web view's own handler
     * runs instead.
     */
    @Override
    public void onBackPressed() {
        mWebView.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 162 || requestCode == 163) {
                addFilePickerFilesToCanvas(data);
            } else if (requestCode == 166) {
                addAudioFileToCanvas(data);
            } else if (requestCode == 165) {
                // The result is used only if a photo request from the page is still waiting.
                if (mTakePhotoMessageId != null) {
                    try {
                        String photoPath = data.getStringExtra("PHOTO_PATH_RESPONSE_KEY");
                        CanvasAsset canvasAsset = new CanvasAsset(photoPath, false);

                        S3UploadService.uploadCanvasAsset(this, canvasAsset, mS3UploadServiceSessionKey);
                        // The upload is started before replying, so the page receives the asset
                        // JSON while its file is already queued.
                        mWebView.respondToAction(mTakePhotoMessageId, canvasAsset.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DialogUtils.showAlert(
                                WebCreativeToolsActivity.this,
                                getString(R.string.cannot_add_photo_error_title),
                                getString(R.string.cannot_add_photo_error_message)
                        );
                    }
                }
            } else if (requestCode == 164) {
                if (mTakeVideoMessageId != null) {
                    try {
                        String videoPath = data.getStringExtra("GENERIC_VIDEO_PATH_RESPONSE_KEY");
                        // Any failure, including while saving the thumbnail, shows the
                        // cannot-add-video alert instead of replying.
                        String thumbnailPath = AudioVideoUtils.saveThumbnailForVideoToCache(videoPath);
                        CanvasAsset canvasAsset = new CanvasAsset(videoPath, thumbnailPath, CanvasAsset.VideoOrigin.VIDEO_RECORDING, true);

                        S3UploadService.uploadCanvasAsset(this, canvasAsset, mS3UploadServiceSessionKey);
                        mWebView.respondToAction(mTakeVideoMessageId, canvasAsset.toJson());
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogUtils.showAlert(
                                WebCreativeToolsActivity.this,
                                getString(R.string.cannot_add_video_error_title),
                                getString(R.string.cannot_add_video_error_message)
                        );
                    }
                }
            } else {
                // Every other request code that returns RESULT_OK with data lands here, including
                // tagging (106) and folder selection (125), which return the finished item.
                Item item = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
                Intent intent = new Intent();

                // Only when the draft answers a prompt are the prompt copied onto the returned
                // item and the first-response flag passed through.
                Prompt initialPrompt = mDraftItem.inResponseToPrompt;
                if (initialPrompt != null) {
                    item.inResponsePrompt = initialPrompt;
                    String key = Constants.IS_FIRST_RESPONSE_TO_PROMPT;
                    boolean value = data.getBooleanExtra(key, false);
                    intent.putExtra(key, value);
                }

                intent.putExtra(Constants.UPDATED_ITEM_KEY, item);
                intent.putExtra("RESULT_OVERRIDDEN_STUDENT_FILTER", ItemUtils.getPersonFilterFromItem(item));
                setResult(Activity.RESULT_OK, intent);

                // The item has been handed back, so cached files, timers and autosave data are
                // cleared before finishing.
                cleanupData();

                finish();
            }
        } else if ((requestCode == 106 ||
                requestCode == 125)
                && resultCode == RESULT_CANCELED) {
            // Tagging or folder selection was cancelled, so rebuild the draft item from its basic fields
            AttachmentUtils.AttachmentType attachmentType = mDraftItem.attachmentType;
            String classCode = mDraftItem.getClassId();
            String itemId = mDraftItem.itemId;
            Prompt inResponseToPrompt = mDraftItem.inResponseToPrompt;
            DraftItem.DraftItemMode mode = mDraftItem.mode;

            mDraftItem = new DraftItem();
            mDraftItem.mode = mode;
            mDraftItem.attachmentType = attachmentType;
            mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
            mDraftItem.setClassId(classCode);
            mDraftItem.itemId = itemId;
            mDraftItem.inResponseToPrompt = inResponseToPrompt;
        } else if (requestCode == 161 && data != null) {
            String messageId = (String) data.getStringExtra(PLUS_ACTIVATED_MESSAGE_ID_KEY);
            final int PLUS_ACTIVATED = 1;
            // The promo activity reports activation with result code 1; plus access is then
            // reloaded before answering, and any other result answers false.
            if (resultCode == PLUS_ACTIVATED) {
                showProgressSpinner(true);
                refreshDashboardInfoAndContinue(messageId);
            } else {
                mWebView.respondToAction(messageId, false);
            }
        }

        // Cleared after every result, so a late result cannot answer an earlier camera request.
        mTakePhotoMessageId = null;
        mTakeVideoMessageId = null;
    }

    /**
     * Reloads dashboard info after plus activation. Failure sets mDidFailDashboardRequest so the
     * next promo request tries again; success reloads plus access, pushes it to the page and
     * answers HAS_PLUS_ACCESS. The callback is kept so onDestroy can cancel it.
     */
    private void refreshDashboardInfoAndContinue(String messageId) {
        mRefreshDashboardCallback = Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                showProgressSpinner(false);
                mDidFailDashboardRequest = true;
                DialogUtils.showErrorMessage(WebCreativeToolsActivity.this, getString(R.string.network_error_message));
            }

            @Override
            public void sessionWillMergeDashboardInfo() {
                // no-op
            }

            @Override
            public void sessionDidMergeDashboardInfo() {
                mDidFailDashboardRequest = false;
                showProgressSpinner(false);
                try {
                    mPlusFeatureAccess = Session.getInstance().getPlusFeatureAccess();
                    mWebView.onPlusStatusUpdated(getPlusFeatureAccessJson());
                    mWebView.respondToAction(messageId, HAS_PLUS_ACCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * True when every entry is non-null and either off the canvas or "success"; an empty map also
     * gives true. With A "success" on canvas and B "failed" off canvas, the result is true.
     */
    private boolean allUploadsDidSucceed() {
        return Iterables.all(mFileUploadMap.values(),
                upload -> upload != null &&
                        (!upload.isOnCanvas() ||
                                Objects.equals(upload.getUploadStatus(), "success")));
    }

    /**
     * Runs after every upload event with nothing pending, but acts only while Done is waiting.
     * Success logs timing and replies with the file-to-S3-id map; failure shows a non-cancellable
     * dialog whose Retry restarts the overlay and failed uploads, and whose Cancel drops the
     * waiting message id.
     */
    private void onUploadsFinished(boolean uploadSucceeded) {
        if (hasPressedDoneButton()) {
            if (mUpdateUploadProgressHandler != null) {
                mUpdateUploadProgressHandler.finishUpdatingProgress();
                mUpdateUploadProgressHandler = null;
            }

            if (uploadSucceeded) {
                logAssetUploadsInfoIfNeeded(false);
                mWebView.respondToAction(mDonePressedMessageId, new JSONObject(getFileUploadMapForWebView()));
                mDonePressedMessageId = null;
            } else {
                DialogUtils.showAlert(WebCreativeToolsActivity.this,
                        getString(R.string.asset_upload_failed_title),
                        getString(R.string.asset_upload_failed_message),
                        getString(R.string.retry),
                        view -> {
                            showUpdateUploadProgressSpinner();
                            retryFailedUploads();
                        },
                        getString(R.string.cancel),
                        view -> {
                            mDonePressedMessageId = null;
                        },
                        false);
            }
        }
    }

    /**
     * Shared by Done and Save Draft. It marks which uploads are still on the canvas, stores the
     * message id, snapshots logging data, then replies at once if nothing blocks. Otherwise it
     * shows the overlay and retries failed uploads, and pending ones finish through
     * handleAssetUploadEvent.
     */
    private void mHandleFinishDraftingItemMessageId(String messageId, ArrayList<String> outstandingAssetUrls) {
        // Cancel the regular retry attempts for failed uploads when the user is trying to finish editing
        cancelRetryFailedUploadsTimer();

        if (outstandingAssetUrls != null) {
            // Assets the page no longer uses are marked off canvas, so they neither block the
            // reply nor count toward progress.
            updateFileUploadMapWithOutstandingAssets(outstandingAssetUrls);
        }

        mDonePressedMessageId = messageId;

        setupLogAssetUploadsHandlerIfNeeded();

        if (allUploadsDidSucceed()) {
            onUploadsFinished(true);
        } else {
            // There is at least one upload that hasn't finished or hasn't started

            // Show the progress indicator and notify Javascript
            if (mFileUploadMap.size() > 0) {
                showUpdateUploadProgressSpinner();
            }

            // If any of the upload statuses is failed, retry all failed uploads
            boolean hasFailedUpload = Iterables.any(getAllUploadStatuses(),
                    uploadStatus -> Objects.equals(uploadStatus, "failed"));
            if (hasFailedUpload) {
                retryFailedUploads();
            }
        }
    }

    /**
     * Sums only on-canvas entries. With A at 400 of 1000 bytes, B at 500 of 500 and C off canvas,
     * the result is 900 uploaded of 1500 total.
     */
    private Map<String, Integer> getAssetUploadsBytesInfo() {
        int uploadedBytes = 0;
        int totalBytes = 0;
        for (HashMap.Entry<String, S3FileUpload> entry : mFileUploadMap.entrySet()) {
            S3FileUpload uploadInfo = entry.getValue();
            if (!uploadInfo.isOnCanvas()) continue;
            uploadedBytes += uploadInfo.getUploadProgressInBytes();
            totalBytes += uploadInfo.getFileSizeInBytes();
        }

        // Keeps the total at least as large as the uploaded count when more bytes are reported
        // written than the file sizes add up to.
        totalBytes = Math.max(uploadedBytes, totalBytes);

        Map<String, Integer> assetInfo = new HashMap<>();
        assetInfo.put(ASSETS_INFO_UPLOADED_BYTES_KEY, uploadedBytes);
        assetInfo.put(ASSETS_INFO_TOTAL_BYTES_KEY, totalBytes);
        return assetInfo;
    }

    /**
     * Runs only when the logging flag is on and some upload exists; a later Done press replaces
     * the earlier snapshot.
     */
    private void setupLogAssetUploadsHandlerIfNeeded() {
        boolean shouldLog = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("log-canvas-assets-upload-progress");
        int totalAssetsCount = mFileUploadMap.size();

        if (!shouldLog || totalAssetsCount <= 0) return;

        long startTimeInMillis = System.currentTimeMillis();
        Map<String, Integer> assetInfo = getAssetUploadsBytesInfo();
        int uploadedBytes = assetInfo.get(ASSETS_INFO_UPLOADED_BYTES_KEY);
        int totalBytes = assetInfo.get(ASSETS_INFO_TOTAL_BYTES_KEY);

        mLogAssetUploadInfoHandler = new LogUploadProgressHandler(startTimeInMillis, uploadedBytes, totalBytes, totalAssetsCount);
    }

    /**
     * Logs once, then nulls the handler. Exit paths pass true, and a successful finish passes
     * false.
     */
    private void logAssetUploadsInfoIfNeeded(boolean cancelledEarly) {
        if (mLogAssetUploadInfoHandler != null) {
            Map<String, Integer> assetInfo = getAssetUploadsBytesInfo();
            mLogAssetUploadInfoHandler.log(cancelledEarly, assetInfo.get(ASSETS_INFO_UPLOADED_BYTES_KEY), assetInfo.get(ASSETS_INFO_TOTAL_BYTES_KEY));
            mLogAssetUploadInfoHandler = null;
        }
    }

    private boolean hasPressedDoneButton() {
        return mDonePressedMessageId != null;
    }

    /**
     * Stops both timers, deletes every cached file listed in the upload map, resets the upload
     * session key and clears debug state and autosave data. The autosave timer is flushed before
     * the autosave data is cleared at the end.
     */
    private void cleanupData() {
        cancelRetryFailedUploadsTimer();
        cancelAutoSaveTimer();

        // cleanup files saved for uploading
        for (String fileUrl : mFileUploadMap.keySet()) {
            FileUtils.deleteRecursive(new File(fileUrl));
        }

        S3UploadService.setSessionKey(null);

        Session.getInstance().clearSessionDebugLastCreativeToolsStateKey();

        Session.getInstance().clearAutoSaveDataAndLog(null);
    }

    // Actions

    @Override
    public void startPlusPromoActivity(String messageId, PlusPromoActivity.DisplayContentType contentType) {
        Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(this,
                contentType,
                Session.getInstance().getPlusInfo());
        if (intent != null) {
            intent.putExtra(PLUS_ACTIVATED_MESSAGE_ID_KEY, messageId);
            startActivityForResult(intent, 161);
        } else {
            if (mDidFailDashboardRequest) {
                refreshDashboardInfoAndContinue(messageId);
            } else {
                mWebView.respondToAction(messageId, HAS_PLUS_ACCESS);
            }
        }
    }

    @Override
    public void finishDraftingItemWithUploadData(WebCollectionUploadData uploadData) {
        try {
            mDraftItem.setCollectionUploadDataAndSaveFilesToCache(uploadData);
        } catch (IOException e) {
            e.printStackTrace();
            // On a cache write failure the draft does not advance and the page gets no further
            // reply.
            DialogUtils.showAlert(this, "Error", "Failed to save the item. Please make sure you have enough storage space on your device.");
            return;
        }
        mDraftItem.isDraft = uploadData.isDraft;

        ComposeItemSession.ComposeItemStep nextStepOfCompose = ComposeItemSession.findNextStep(mDraftItem, ComposeItemSession.ComposeItemStep.Compose);

        if (nextStepOfCompose == ComposeItemSession.ComposeItemStep.Upload) {
            ComposeItemSession.uploadItem(mDraftItem, WebCreativeToolsActivity.this, () -> cleanupData() );
        } else if (nextStepOfCompose == ComposeItemSession.ComposeItemStep.Tagging) {
            Intent intent = new Intent(this, TagStudentActivity.class);
            intent.putExtra("DRAFT_ITEM", mDraftItem);
            startActivityForResult(intent, 106);
        } else if (nextStepOfCompose == ComposeItemSession.ComposeItemStep.Folder) {
            Intent intent = AssignFolderAndSkillsActivity.getIntent(this, AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS, null);
            intent.putExtra("DRAFT_ITEM", mDraftItem);
            startActivityForResult(intent, 125);
        }
    }

    @Override
    public void showProgressSpinner(boolean show) {
        // The page's spinner is never cancellable by the user.
        showProgressSpinner(show, false);
    }

    /**
     * One dialog is reused: it is created on first show, shown again afterwards and only dismissed
     * on hide; cancellable is reapplied on every show.
     */
    private void showProgressSpinner(boolean show, boolean cancellable) {
        if (show) {
            if (mProgressView == null) {
                mProgressView = DialogUtils.showLoadingDialog(WebCreativeToolsActivity.this);
            } else {
                mProgressView.show();
            }

            mProgressView.setCancellable(cancellable);
        } else if (mProgressView != null) {
            mProgressView.dismiss();
        }
    }

    @Override
    public void setCurrentCreativeTool(String creativeToolKey) {
        // Saved across recreation and sent back as currentCreativeTool in getCanvasDataJson.
        mCurrentCreativeTool = creativeToolKey;
    }

    @Override
    public void showAlertAction(final String messageId, String title, String message, String confirmText, String cancelText) {
        if (cancelText == null) {
            DialogUtils.showAlert(
                    this,
                    title,
                    message,
                    confirmText,
                    view -> {
                        mWebView.respondToAction(messageId, "confirmed");
                    }
            );
        } else {
            DialogUtils.showAlert(
                    this,
                    title,
                    message,
                    confirmText,
                    view -> {
                        mWebView.respondToAction(messageId, "confirmed");
                    },
                    cancelText,
                    view -> {
                        mWebView.respondToAction(messageId, "denied");
                    }
            );
        }

    }

    @Override
    public void followExternalLink(Uri linkUri) {
        // Records that an external link was opened, so session debugging can tell this apart from
        // in-use.
        Session.getInstance().setSessionDebugLastCreativeToolsStateKey(Session.DebugInfoCreativeToolsState.OPEN_EXTERNAL_LINK);
        ChooserUtils.openLinkAtUri(this, linkUri, true);
    }

    // data sent directly to the web view
    private JSONObject getAccountInfo() {
        Person person = Session.getInstance().getPerson();

        HashMap<String, String> info = new HashMap<>();
        info.put("currentRole", getUserCurrentRole());

        if (person != null) {
            info.put("personId", person.personId);
        }

        return new JSONObject((Map) info);
    }

    @Override
    public JSONObject getCanvasDataJson() throws JSONException {
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();

        JSONObject canvasDataJson = new JSONObject();
        canvasDataJson.put("featureFlags", new JSONObject(featureFlagManager.getRawFeatureFlags()));
        canvasDataJson.put("enableDrawingCanvasAutosave", featureFlagManager.evaluateFlagForBooleanFeature("enable-drawing-canvas-autosave"));
        canvasDataJson.put("initialCreativeTool", mInitialCreativeTool);
        canvasDataJson.put("account", getAccountInfo());

        if (getPlusFeatureAccessJson() != null) {
            canvasDataJson.put("plusFeaturesAccess", getPlusFeatureAccessJson());
        }

        CanvasAutoSave undoCanvasAutoSave = getAutoSaveData();

        if (undoCanvasAutoSave != null) {
            if (mDraftItem == null) {
                recreateAutoSavedDraftItem(undoCanvasAutoSave);

                mPageLimitsInfo = undoCanvasAutoSave.getPageLimitsInfo();

                if (undoCanvasAutoSave.getInResponseToPrompt() != null) {
                    // recreateAutoSavedDraftItem also copies this prompt into the draft, so the
                    // promptInfo put further down replaces this value with getPromptInfoJson().
                    canvasDataJson.put("promptInfo", undoCanvasAutoSave.getInResponseToPrompt());
                }

                restoreUploadsAndRetry(undoCanvasAutoSave);
            }

            if (undoCanvasAutoSave.getPagesData() != null) {
                canvasDataJson.put("autosavedPagesDataArray", new JSONArray(undoCanvasAutoSave.getPagesData()));
            }

            if (undoCanvasAutoSave.getCompositeImageURLs() != null) {
                canvasDataJson.put("autosavedCompositeImageURLs", new JSONObject(undoCanvasAutoSave.getCompositeImageURLs()));
            }

            if (undoCanvasAutoSave.getCurrentId() != null) {
                canvasDataJson.put("autosavedCurrentPageId", undoCanvasAutoSave.getCurrentId());
            }

            if (undoCanvasAutoSave.getCompositeImageScaleMappings() != null) {
                canvasDataJson.put("autosavedCompositeImageScaleMappings", new JSONObject(undoCanvasAutoSave.getCompositeImageScaleMappings()));
            }
        }

        if (mDraftItem.getPagesJsonStringFromCache() != null) {
            canvasDataJson.put("item", mDraftItem.getItemJson());
        }

        if (mFilePathsForImageBackgrounds != null) {
            canvasDataJson.put("imagesForFullScreenBackground", getBackgroundImageJson());
        }

        // Falls back to "hd" when no class object is loaded.
        String videoResolution = Session.getInstance().getClassObject() == null ? "hd" : Session.getInstance().getClassObject().videoSettings;
        canvasDataJson.put("videoResolution", videoResolution);

        canvasDataJson.put("showSaveAsDraft", DraftUtils.canShowDraftButton(mDraftItem.attachmentType != null));

        // Only one of the two below is sent
        if (mCanvasAssetForVideoBackground != null) {
            // A video JSON error is only printed, so the canvas opens without it; an audio JSON
            // error is thrown to the caller.
            try {
                canvasDataJson.put("canvasVideoData", mCanvasAssetForVideoBackground.toJson());
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else if (mInitialAudioCanvasAsset != null) {
            canvasDataJson.put("canvasAudioData", mInitialAudioCanvasAsset.toJson());
        }

        if (mDraftItem.inResponseToPrompt != null) {
            canvasDataJson.put("promptInfo", mDraftItem.getPromptInfoJson());
        }

        if (mCurrentCreativeTool != null) {
            canvasDataJson.put("currentCreativeTool", mCurrentCreativeTool);
        }

        return canvasDataJson;
    }

    /**
     * Returns null when no access info is known, which leaves plusFeaturesAccess out of the
     * payload.
     */
    private JSONObject getPlusFeatureAccessJson() throws JSONException {
        if (mPlusFeatureAccess != null) {
            JSONObject plusFeatureAccessObject = new JSONObject();
            plusFeatureAccessObject.put("multipageAccess", new JSONObject(mPlusFeatureAccess.multipageAccess));
            return plusFeatureAccessObject;
        } else {
            return null;
        }
    }

    /**
     * Classroom and student sessions both report "student"; any other session type sends an empty
     * string.
     */
    private String getUserCurrentRole() {
        switch (Session.getInstance().getSessionType()) {
            case CLASSROOM:
            case STUDENT:
                return "student";
            case TEACHER:
                return "teacher";
            case PARENT:
                return "parent";
            default:
                return "";
        }
    }

    /**
     * Builds a collection draft from autosaved fields and sets usedAutoSaveRecovery so later steps
     * can tell this item came from recovery.
     */
    private void recreateAutoSavedDraftItem(CanvasAutoSave undoCanvasAutoSave) {
        mDraftItem = new DraftItem();

        mDraftItem.mode = undoCanvasAutoSave.getMode();

        mDraftItem.itemId = undoCanvasAutoSave.getItemId();

        mDraftItem.setClassId(undoCanvasAutoSave.getClassId());

        mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;

        mDraftItem.inResponseToPrompt = undoCanvasAutoSave.getInResponseToPrompt();

        mDraftItem.s3PdfAttachment = undoCanvasAutoSave.getPdfAttachmentS3Info();

        mDraftItem.pdfFileUrl = undoCanvasAutoSave.getPdfFilePath();

        mDraftItem.usedAutoSaveRecovery = true;

        mDraftItem.pagesJsonFilePath = undoCanvasAutoSave.getPagesJsonFilePath();
    }

    /**
     * Pending in-memory data is newer than what Session has stored, so it is returned first;
     * otherwise the stored JSON is parsed with Gson, and null means no autosave exists.
     */
    private CanvasAutoSave getAutoSaveData() {
        if (mAutoSaveTimer != null) {
            CanvasAutoSave latestData = mAutoSaveTimer.getPendingAutoSaveData();
            if (latestData != null) {
                return latestData;
            }
        }

        String autoSaveDataString = Session.getInstance().getCreativeToolAutoSaveData();

        return autoSaveDataString == null ? null : new Gson().fromJson(autoSaveDataString, CanvasAutoSave.class);
    }

    @Override
    public void logRequested(String messageId, String eventType, HashMap<String, Object> data, String logLevel) {
        handleLogRequest(messageId, eventType, data, logLevel);
    }

    private void handleLogRequest(String messageId, String eventType, HashMap<String, Object> data, String logLevel) {
        // The page's log request is acknowledged before the entry is written.
        mWebView.respondToAction(messageId, true);
        WebviewLogger.log(eventType, data, logLevel);
    }

    @Override
    public void handleReactError(String error) {
        // The count grows on every error; with a limit of 5, errors 1 to 5 are logged and the
        // sixth onward are dropped, also after recreation since the count is saved.
        mNumberOfReactErrorsCount++;

        if (mNumberOfReactErrorsCount > FeatureFlagManager.getInstance().evaluateCreativeToolsErrorLoggingLimit()) {
            // Stop logging once the error count passes the limit
            return;
        }

        HashMap<String, Object> webviewData = new HashMap<>();
        webviewData.put("numberOfErrors", mNumberOfReactErrorsCount);
        WebviewLogger.log(error, webviewData, "error");
    }

    @Override
    public void didFinishLoadingCanvas() {
        // Once the canvas has loaded, the marker for an autosave recovery attempt is removed.
        Session.getInstance().removeFlagForAutoSaveRecoveryAttempt();
    }

    @Override
    public void didPressDoneButton(String messageId, ArrayList<String> outstandingAssetUrls) {
        mHandleFinishDraftingItemMessageId(messageId, outstandingAssetUrls);
    }

    @Override
    public void didPressSaveDraftButton(String messageId, ArrayList<String> outstandingAssetUrls) {
        // A class-code draft alert may come first; the shared finish path runs only through its
        // continue callback.
        DraftUtils.showClassCodeDraftAlertOrContinue(this,
                () -> mHandleFinishDraftingItemMessageId(messageId, outstandingAssetUrls));
    }

    @Override
    public void showPromptInstructions() {
        // Shows the prompt of the current draft in a detail-only preview.
        PromptPreviewDialog promptPreviewDialog =
                new PromptPreviewDialog(
                        this,
                        mDraftItem.inResponseToPrompt,
                        PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY,
                        true);

        promptPreviewDialog.show();
    }

    @Override
    public void updateAutoSaveData(
            String pagesData,
            String currentId,
            HashMap<String, HashMap<String, String>> urls,
            ArrayList<String> removedAssetIds,
            HashMap<String, Object> compositeImageScaleMappings,
            ArrayList<String> removedScaleMappingIds) {
        // Retrieve any prior autosaved information
        CanvasAutoSave undoCanvasAutoSave = getAutoSaveData();

        // If for some reason we do not have data, regenerate a CanvasAutoSave object
        if (undoCanvasAutoSave == null) {
            // Without earlier data a new autosave is seeded from the current draft.
            undoCanvasAutoSave = new CanvasAutoSave(mDraftItem);
        }

        if (pagesData != null) {
            undoCanvasAutoSave.setPagesData(pagesData);
        }

        if (currentId != null) {
            undoCanvasAutoSave.setCurrentPageId(currentId);
        }

        if (urls != null) {
            for (HashMap.Entry<String, HashMap<String, String>> entry : urls.entrySet()) {
                undoCanvasAutoSave.addCompositeImageUrl(entry.getKey(), entry.getValue());
            }
        }

        if (removedAssetIds != null) {
            for (String assetId : removedAssetIds) {
                undoCanvasAutoSave.removeCompositeImageUrl(assetId);
            }
        }

        if (compositeImageScaleMappings != null) {
            for (Map.Entry<String, Object> entry : compositeImageScaleMappings.entrySet()) {
                undoCanvasAutoSave.addToCompositeImageScaleMappings(entry.getKey(), entry.getValue());
            }
        }

        if (removedScaleMappingIds != null) {
            for (String assetId : removedScaleMappingIds) {
                undoCanvasAutoSave.removeFromCompositeImageScaleMappings(assetId);
            }
        }

        // Page limits, the upload map and the pdf S3 info are stored only for drafts eligible for
        // persistent autosave; restoreUploadsAndRetry reads that map back.
        if (CanvasAutoSave.isEligibleForPersistentAutoSave(mDraftItem)) {
            undoCanvasAutoSave.setPageLimitsInfo(mPageLimitsInfo);
            undoCanvasAutoSave.setFileUploadMap(mFileUploadMap);
            undoCanvasAutoSave.setS3PdfAttachment(mDraftItem.s3PdfAttachment);
        }

        if (mAutoSaveTimer == null) {
            mAutoSaveTimer = new CanvasAutoSave.Timer();
        }

        mAutoSaveTimer.schedule(undoCanvasAutoSave);
    }

    @Override
    public void takeCanvasPhoto(String messageId) {
        // hasCamera shows the no-camera alert itself before returning false.
        if (!hasCamera()) {
            // if device does not have camera, show 'no camera' dialog
            return;
        }

        // Stored before the permission request, so both the immediate grant callback and the
        // onRequestPermissionsResult path find it.
        mTakePhotoMessageId = messageId;
        AppPermissionsUtils.requestCameraPermission(this, this::startComposePhotoCameraActivity);
    }

    @Override
    public void takeCanvasVideo(String messageId) {
        if (!hasCamera()) {
            // if device does not have camera, show 'no camera' dialog
            return;
        }

        mTakeVideoMessageId = messageId;
        AppPermissionsUtils.requestVideoCameraPermission(this, this::startComposeVideoCameraActivity);
    }

    @Override
    public void handleJavascriptError(String errorMessage) {
        // Same capping as handleReactError, with its own counter.
        mNumberOfJSErrorsCount++;

        if (mNumberOfJSErrorsCount > FeatureFlagManager.getInstance().evaluateCreativeToolsErrorLoggingLimit()) {
            // Stop logging once the error count passes the limit
            return;
        }

        HashMap<String, Object> webviewData = new HashMap<>();
        webviewData.put("numberOfErrors", mNumberOfJSErrorsCount);
        WebviewLogger.log(errorMessage, webviewData, "error");
    }

    @Override
    public void didReceiveUnknownAction(String action) {
        // An unknown action is logged and the user is told to update the app.
        WebviewLogger.logUnknownActionReceived(this, action);
        DialogUtils.showAlert(this,
                getString(R.string.update_seesaw_dialog_title),
                getString(R.string.creative_tools_update_alert_message));
    }

    @Override
    public void handleWebViewPermissions(PermissionRequest permissionRequest) {
        mPermissionRequest = permissionRequest;
        // Grant the web view's request once the matching app permission is granted
        Runnable permissionRequestCallback =
                () -> permissionRequest.grant(permissionRequest.getResources());

        List<String> requestedResources = Arrays.asList(permissionRequest.getResources());
        if(requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                && requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            AppPermissionsUtils.requestVideoCameraPermission(this, permissionRequestCallback);
        } else if(requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            AppPermissionsUtils.requestCameraPermission(this, permissionRequestCallback);
        } else if(requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            AppPermissionsUtils.requestMicrophonePermission(this,
                    permissionRequestCallback);
        } else {
            Log.e(WebCreativeToolsActivity.class.getSimpleName(),
                    getString(R.string.unknown_permission_requested));
        }
    }

    /**
     * The camera, video and microphone codes run their own callbacks. Any other code is treated as
     * the web view's own request held in mPermissionRequest.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION:
                // Unlike the other cases, this one does not call super.
                AppPermissionsUtils.handleCameraPermissionResult(
                        this,
                        grantResults,
                        this::startComposePhotoCameraActivity,
                        () -> { mTakePhotoMessageId = null; });
                break;

            case AppPermissionsUtils.REQUEST_CODE_RECORD_AUDIO_PERMISSION:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                AppPermissionsUtils.handleMicrophonePermissionResult(this,
                    grantResults,
                    this::handleMicrophonePermissionGranted,
                    this::handleMicrophonePermissionRejected);
                break;

            case AppPermissionsUtils.REQUEST_CODE_VIDEO_CAMERA_PERMISSION:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                AppPermissionsUtils.handleVideoPermissionResult(this,
                        grantResults,
                        this::startComposeVideoCameraActivity,
                        () -> { mTakeVideoMessageId = null; });
                break;

            default:
                String[] permissionsToUse = mPermissionRequest.getResources();
                Log.e(LOG_TAG, getString(R.string.unknown_permission_requested));
                // The web request gets every resource it asked for only when every result is
                // PERMISSION_GRANTED; otherwise the whole request is denied.
                boolean allGranted = Iterables.all(com.google.common.primitives.Ints.asList(grantResults),
                        result -> Objects.equals(result, PackageManager.PERMISSION_GRANTED));
                if (allGranted) {
                    mPermissionRequest.grant(permissionsToUse);
                } else {
                    mPermissionRequest.deny();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the no-camera alert as a side effect when the device has no camera.
     */
    private boolean hasCamera() {
        boolean hasCamera = CameraUtils.hasCamera(this);
        if (!hasCamera) {
            DialogUtils.showAlert(
                this,
                getString(R.string.dialog_activity_title_add_item_no_camera),
                getString(R.string.dialog_activity_message_add_item_no_camera)
            );
        }
        return hasCamera;
    }

    /**
     * Fills uris and returns true when some file could not be read from the result. Data with a
     * single URI adds that; clip data with three items, one lacking a URI, adds two and returns
     * true; data with neither returns true.
     */
    private boolean retrieveUrisFromData(Intent data, List<Uri> uris) {
        ClipData clipData = data.getClipData();
        Uri uri = data.getData();
        boolean failedToAddAllFiles = false;

        // handle legacy picker (single item only)
        if (uri != null) {
            uris.add(data.getData());
            // handle active picker (single or multiple items)
        } else if (clipData != null) {
            // handle single selection
            if (clipData.getItemCount() == 1) {
                uris.add(clipData.getItemAt(0).getUri());
                // handle multiple selection
            } else {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item clipDataItem = clipData.getItemAt(i);
                    Uri clipDataUri = clipDataItem.getUri();
                    if (clipDataUri != null) {
                        uris.add(clipDataUri);
                    } else {
                        failedToAddAllFiles = true;
                    }
                }
            }
        } else {
            failedToAddAllFiles = true;
        }

        return failedToAddAllFiles;
    }

    @Override
    public void launchFilePicker(String messageId, WebCreativeToolsWebView.WebDrawingPageLimitsInfo pageLimitsInfo, ArrayList<String> assetTypes) {
        if (launchAudioOnlyFilePicker(assetTypes)) {
            uploadAudioFileToCanvas(messageId);
        } else {
            uploadFilesToCanvas(pageLimitsInfo, assetTypes);
        }
    }

    private boolean launchAudioOnlyFilePicker(ArrayList<String> assetTypes) {
        ArrayList<String> assetTypesToCheck = new ArrayList<>();
        assetTypesToCheck.add(AssetFilterType.AUDIO.toString().toLowerCase());

        // List equality compares size, order and elements, so only a one-element list holding
        // "audio" matches.
        return assetTypesToCheck.equals(assetTypes);
    }

    @Override
    public void audioRecordingPermissionRequested(String messageId) {
        handleRequestAudioRecordingPermissions(messageId);
    }

    @Override
    public void startAudioRecordingRequested(String messageId) {
        handleStartAudioRecording(messageId);
    }

    @Override
    public void stopAudioRecordingRequested(String messageId, String audioDataUrl) {
        handleStopAudioRecording(messageId, audioDataUrl);
    }

    @Override
    public void pauseAudioRecordingRequested(String messageId) {
        handlePauseAudioRecording(messageId);
    }

    @Override
    public void resumeAudioRecordingRequested(String messageId) {
        handleResumeAudioRecording(messageId);
    }

    @Override
    public void cancelAudioRecordingRequested(String messageId) {
        handleCancelAudioRecording(messageId);
    }

    /**
     * The grant callback answers the stored id; a rejection arrives through
     * onRequestPermissionsResult and handleMicrophonePermissionRejected.
     */
    private void handleRequestAudioRecordingPermissions(String messageId) {
        mAudioPermissionMessageId = messageId;

        AppPermissionsUtils.requestMicrophonePermission(this, this::handleMicrophonePermissionGranted);
    }

    private void handleMicrophonePermissionGranted() {
        mWebView.respondToAction(mAudioPermissionMessageId, true);
        mAudioPermissionMessageId = null;
    }

    private void handleMicrophonePermissionRejected() {
        // "alertHandled" tells the page the rejection has already been handled.
        mWebView.respondToActionWithError(mAudioPermissionMessageId, "alertHandled");
        mAudioPermissionMessageId = null;
    }

    private void handleStartAudioRecording(String messageId) {
        // When the microphone is free, the screen is kept on for the recording; stop, pause and
        // cancel turn this off again and resume turns it back on.
        if (AudioVideoUtils.isMicrophoneAvailableForUse(this)) {
            mWebView.respondToAction(messageId, true);
            AppUtils.enableKeepScreenOn(this);
        } else {
            // The error name matches the one browsers raise when a media device cannot be read.
            mWebView.respondToActionWithError(messageId, "NotReadableError");
        }
    }

    private void handleStopAudioRecording(String messageId, String audioDataUrl) {
        // Saves the recording's data URL to the cache, transcodes it when possible and falls back
        // to the original file if transcoding fails; either way the upload starts and the page
        // receives the file path. The dialog is dismissed on every path before upload or alert.
        AppUtils.disableKeepScreenOn(this);

        // Show the transcoding indicator while the data URL is also being saved to the cache.
        me.drakeet.materialdialog.MaterialDialog progressDialog = DialogUtils.showLoadingDialog(this,
                getString(R.string.processing_audio_transcoding_indicator_message),
                null);

        String audioFilePath;
        try {
            audioFilePath = FileUtils.saveDataUrlToCache(audioDataUrl);
        } catch (IOException e) {
            progressDialog.dismiss();
            e.printStackTrace();
            DialogUtils.showAlert(this,
                    getString(R.string.audio_recording_save_error_title),
                    getString(R.string.audio_recording_save_error_message));
            return;
        }

        androidx.arch.core.util.Function<String, Void> uploadFileCallback = (String audioFilePathToUpload) -> {
            S3UploadService.startAssetUpload(this,
                    audioFilePathToUpload,
                    mS3UploadServiceSessionKey);

            mWebView.respondToAction(messageId, "file://" + audioFilePathToUpload);
            return null;
        };

        if (AudioTranscoderManager.canTranscodePath(audioFilePath)) {
            String mimeType = FileUtils.getMimeTypeFromPath(audioFilePath);

            Map<String, Object> analyticsMeta = new HashMap<>();
            analyticsMeta.put("mime_type", mimeType);
            analyticsMeta.put("source", "audioRecorded");

            AudioTranscoderManager.transcodeAudio(audioFilePath,
                    analyticsMeta,
                    new AudioTranscoderManager.AudioTranscoderCallback() {
                        @Override
                        public void onSuccess(String transcodedPath) {
                            progressDialog.dismiss();
                            uploadFileCallback.apply(transcodedPath);
                        }

                        @Override
                        public void onFailure() {
                            progressDialog.dismiss();
                            uploadFileCallback.apply(audioFilePath);
                        }
                    });
        } else {
            progressDialog.dismiss();
            uploadFileCallback.apply(audioFilePath);
        }
    }

    private void handlePauseAudioRecording(String messageId) {
        AppUtils.disableKeepScreenOn(this);
        mWebView.respondToAction(messageId, true);
    }

    private void handleResumeAudioRecording(String messageId) {
        AppUtils.enableKeepScreenOn(this);
        mWebView.respondToAction(messageId, true);
    }

    private void handleCancelAudioRecording(String messageId) {
        AppUtils.disableKeepScreenOn(this);
        mWebView.respondToAction(messageId, true);
    }

    private void retryFailedUploads() {
        // Iterate over a shallow copy of mFileUploadMap. This runs on the UI thread, where the
        // map is changed.
        for (HashMap.Entry<String, S3FileUpload> entry : new HashMap<>(mFileUploadMap).entrySet()) {
            // Only entries whose status is "failed" are restarted; pending and successful ones are
            // left alone.
            if (entry.getValue().getUploadStatus().equals("failed")) {
                String fileUrl = entry.getKey();
                S3UploadService.startAssetUpload(this, fileUrl, mS3UploadServiceSessionKey, true);
            }
        }
    }

    /**
     * Audio types are included only when the audio-object flag is on; this list decides which
     * picked files pass validation.
     */
    private String[] getSupportedMimeTypesFromFeatureFlags() {
        FeatureFlagManager flagManager = FeatureFlagManager.getInstance();
        String[] supportedMimeTypes;
        String[][] mimeTypes;
        if (flagManager.evaluateFlagForBooleanFeature("enable-audio-object-creative-tools")) {
            mimeTypes = new String[][] {
                Constants.SUPPORTED_IMAGE_TYPES,
                Constants.SUPPORTED_VIDEO_TYPES,
                Constants.SUPPORTED_AUDIO_TYPES
            };
        } else {
            mimeTypes = new String[][] {
                Constants.SUPPORTED_IMAGE_TYPES,
                Constants.SUPPORTED_VIDEO_TYPES
            };
        }
        supportedMimeTypes = com.google.android.gms.common.util.ArrayUtils.concat(mimeTypes);
        return supportedMimeTypes;
    }

    /**
     * Builds the picker's type list in audio, image, video, document order from the lowercased
     * enum names the page sends, such as "video"; an empty list gives an empty array.
     */
    private String[] getSupportedMimeTypesFromAssetFilterTypes(ArrayList<String> assetTypes) {
        String[] supportedMimeTypes = new String[]{};

        if (assetTypes.contains(AssetFilterType.AUDIO.toString().toLowerCase())) {
            supportedMimeTypes = com.google.android.gms.common.util.ArrayUtils.concat(new String[][]{ supportedMimeTypes, Constants.SUPPORTED_AUDIO_TYPES });
        }

        if (assetTypes.contains(AssetFilterType.IMAGE.toString().toLowerCase())) {
            supportedMimeTypes = com.google.android.gms.common.util.ArrayUtils.concat(new String[][]{ supportedMimeTypes, Constants.SUPPORTED_IMAGE_TYPES });
        }

        if (assetTypes.contains(AssetFilterType.VIDEO.toString().toLowerCase())) {
            supportedMimeTypes = com.google.android.gms.common.util.ArrayUtils.concat(new String[][]{ supportedMimeTypes, Constants.SUPPORTED_VIDEO_TYPES });
        }

        if (assetTypes.contains(AssetFilterType.DOCUMENT.toString().toLowerCase())) {
            supportedMimeTypes = com.google.android.gms.common.util.ArrayUtils.concat(new String[][]{ supportedMimeTypes, Constants.SUPPORTED_DOCUMENT_TYPES });
        }

        return supportedMimeTypes;
    }

    // Returns null when every uri is supported, otherwise the list of supported mime types
    private String [] validateAddedUris(List<Uri> uris) {
        String[] supportedMimeTypes = getSupportedMimeTypesFromFeatureFlags();
        boolean mimeTypesAreSupported = true;
        HashSet<String> supportedTypesSet = Sets.newHashSet(supportedMimeTypes);
        // Stops at the first URI whose type is not in the supported set.
        for (Uri uri : uris) {
            ContentResolver resolver = getContentResolver();
            String mimeType = resolver.getType(uri);

            if (!supportedTypesSet.contains(mimeType)) {
                mimeTypesAreSupported = false;
                break;
            }
        }

        return mimeTypesAreSupported ? null : supportedMimeTypes;
    }
    /**
     * Joins the supported types and drops the final comma, so ["a", "b"] becomes "a, b " with its
     * trailing space; a null return means every URI passed.
     */
    private String validateMimeTypesForUris(List<Uri> uris) {
        String[] supportedTypes = validateAddedUris(uris);

        if (supportedTypes != null) {
            StringBuilder validMimeTypes = new StringBuilder();
            for (String mimeType: supportedTypes) {
                validMimeTypes.append(mimeType).append(", ");
            }
            return validMimeTypes
                    .deleteCharAt(validMimeTypes.length() - 2)
                    .toString();
        }
        return null;
    }

    private  void addFilePickerFilesToCanvas(Intent data) {
        // Validates the picked files, then allows at most one video per page before handing the
        // rest to HandleFilePickerAssetsTask, transcoding the kept video first when possible. With
        // no video on the page and two videos plus an image picked, the first acceptable video is
        // kept, the second is dropped with the already-has-video notice, and the image passes
        // through.
        List<Uri> uris = new ArrayList<>();

        boolean failedToAddAllFiles = retrieveUrisFromData(data, uris);
        String errorMessage = validateMimeTypesForUris(uris);
        if (errorMessage != null) {
            // Any unsupported type rejects the whole selection, and the alert lists the valid
            // extensions.
            String validFileExtensions = getValidFileExtensions();
            DialogUtils.showAlert(
                    this,
                    getString(R.string.file_picker_upload_failed_title),
                    getString(R.string.file_picker_upload_failed_invalid_assets_message, validFileExtensions)
            );
            return;
        }

        if (uris.size() == 0) {
            DialogUtils.showAlert(
                    this,
                    getString(R.string.file_picker_upload_failed_title),
                    getString(R.string.file_picker_upload_failed_message)
            );
            return;
        }

        // mPageLimitsInfo was stored by uploadFilesToCanvas when the picker was launched and must
        // still be set here.
        boolean alreadyHasVideo = mPageLimitsInfo.currentPageHasVideo();

        boolean showAlreadyHasVideoAlertMessage = false;
        boolean showFileSizeTooBigAlert = false;

        ArrayList<Uri> urisToRemove = new ArrayList<>();
        Uri videoUriToAdd = null;
        for (Uri uri : uris) {
            String mimeType = getContentResolver().getType(uri);
            if (FileUtils.isVideoMimeType(mimeType)) {
                // Remove the URIs that do not need to be cached
                if (alreadyHasVideo) {
                    urisToRemove.add(uri);
                    showAlreadyHasVideoAlertMessage = true;
                } else {
                    AudioVideoUtils.ConstraintExceededType constraintExceededType = AudioVideoUtils.getConstraintExceededTypeFromVideoUri(this, uri);

                    switch (constraintExceededType) {
                        case NONE:
                            // Once a video is accepted, later videos in the same pick are treated
                            // as if the page already had one.
                            alreadyHasVideo = true;
                            videoUriToAdd = uri;
                            break;
                        case SIZE:
                            urisToRemove.add(uri);
                            showFileSizeTooBigAlert = true;
                            break;
                        case ERROR:
                            urisToRemove.add(uri);
                            failedToAddAllFiles = true;
                            break;
                    }
                }
            }
        }
        uris.removeAll(urisToRemove);
        List<FilePickerAssetUploadInfo> assetUploadInfos = new ArrayList<>();
        // Only a transcodable video waits for transcoding; otherwise every file, video included,
        // is copied from its URI by the task.
        if (videoUriToAdd != null && VideoTranscoderManager.canTranscodeUri(this, videoUriToAdd)) {
            Uri finalUriForVideo = videoUriToAdd;
            // Effectively final copies so the anonymous callback can read them.
            boolean finalShowAlreadyHasVideoAlertMessage = showAlreadyHasVideoAlertMessage;
            boolean finalFailedToAddAllAssets = failedToAddAllFiles;
            boolean finalShowFileSizeTooBigAlert = showFileSizeTooBigAlert;
            transcodeVideoAtUri(finalUriForVideo, new VideoTranscodeCallback() {
                @Override
                public void failure(String errorMessage) {
                    // The transcode failed, so report the failure without adding any assets
                    mHandleFilePickerAssetsTask = new HandleFilePickerAssetsTask(WebCreativeToolsActivity.this, assetUploadInfos, false, true, false);
                    mHandleFilePickerAssetsTask.execute();
                }

                @Override
                public void success(String transcodedVideoPath, String thumbnailPath) {
                    // Keeps the original picking order and swaps only the video's URI for its
                    // transcoded file and thumbnail.
                    for (Uri uri : uris) {
                        if (uri.equals(finalUriForVideo)) {
                            FilePickerAssetUploadInfo videoAssetInfo = new FilePickerAssetUploadInfo(uri, transcodedVideoPath, thumbnailPath);
                            assetUploadInfos.add(videoAssetInfo);
                        } else {
                            FilePickerAssetUploadInfo assetUploadInfo = new FilePickerAssetUploadInfo(WebCreativeToolsActivity.this, uri);
                            assetUploadInfos.add(assetUploadInfo);
                        }
                    }

                    mHandleFilePickerAssetsTask = new HandleFilePickerAssetsTask(WebCreativeToolsActivity.this, assetUploadInfos, finalShowAlreadyHasVideoAlertMessage, finalFailedToAddAllAssets, finalShowFileSizeTooBigAlert);
                    mHandleFilePickerAssetsTask.execute();
                }
            });
        } else {
            for (Uri uri : uris) {
                FilePickerAssetUploadInfo assetUploadInfo = new FilePickerAssetUploadInfo(this, uri);
                assetUploadInfos.add(assetUploadInfo);
            }
            mHandleFilePickerAssetsTask = new HandleFilePickerAssetsTask(this, assetUploadInfos, showAlreadyHasVideoAlertMessage, failedToAddAllFiles, showFileSizeTooBigAlert);
            mHandleFilePickerAssetsTask.execute();
        }
    }

    /**
     * Kept so onDestroy can cancel a task still running.
     */
    private HandleFilePickerAssetsTask mHandleFilePickerAssetsTask;

    private void addAudioFileToCanvas(Intent data) {
        // Checks the picked audio against the size and readability limits; accepted audio is
        // copied, transcoded when possible, uploaded, and reported to the page's audio request as
        // a one-item "assets" array, the same shape HandleFilePickerAssetsTask sends.
        Uri audioUri = data.getData();

        AudioVideoUtils.ConstraintExceededType constraintExceededType = AudioVideoUtils.getConstraintExceededTypeFromAudioUri(this, audioUri);

        FeatureFlagManager flagManager = FeatureFlagManager.getInstance();

        switch (constraintExceededType) {
            case NONE:
                // Transcode the audio file if necessary
                transcodeAndUploadAudioUri(audioUri, audioFilePath -> {
                    try {
                        CanvasAsset canvasAsset = new CanvasAsset(audioFilePath);
                        JSONObject canvasAssetJson = canvasAsset.toJson();
                        S3UploadService.startAssetUpload(this, audioFilePath, mS3UploadServiceSessionKey);

                        JSONObject addedAssetJson = new JSONObject();
                        addedAssetJson.put("assets", new JSONArray(Collections.singletonList(canvasAssetJson)));

                        mWebView.respondToAction(mAddAudioToObjectMessageId, addedAssetJson);
                    } catch (JSONException e) {
                        DialogUtils.showAlert(
                                this,
                                getString(R.string.file_picker_upload_failed_title),
                                getString(R.string.file_picker_upload_failed_message)
                        );
                        e.printStackTrace();
                    }
                    return null;
                });
                break;
            case SIZE:
                // The limit is shown in decimal megabytes by integer division.
                long maxSize = flagManager.evaluateMaxFileSizeInBytes();
                DialogUtils.showAlert(this,
                        getString(R.string.dialog_file_size_limit_exceeded_title),
                        getString(R.string.dialog_file_size_limit_exceeded_message, maxSize / 1_000_000));
                break;
            case ERROR:
                DialogUtils.showAlert(
                        this,
                        getString(R.string.file_picker_upload_failed_title),
                        getString(R.string.could_not_retrieve_audio_info_message));
                break;
        }
    }

    private void transcodeAndUploadAudioUri(Uri audioUri,
                                            androidx.arch.core.util.Function<String, Void> uploadFileCallback) {
        String audioFilePath;
        me.drakeet.materialdialog.MaterialDialog progressDialog = DialogUtils.showLoadingDialog(this,
                getString(R.string.processing_audio_transcoding_indicator_message), null);

        String mimeType;
        try {
            mimeType = this.getContentResolver().getType(audioUri);
            if (mimeType == null) {
                throw new IOException("Could not discern mime type");
            }
            audioFilePath = FileUtils.saveAudioUriToCache(this,
                    mimeType,
                    audioUri);
        } catch (IOException e) {
            progressDialog.dismiss();
            DialogUtils.showAlert(
                    this,
                    getString(R.string.file_picker_upload_failed_title),
                    getString(R.string.file_picker_upload_failed_message)
            );
            e.printStackTrace();
            return;
        }

        if (AudioTranscoderManager.canTranscodePath(audioFilePath)) {
            Map<String, Object> analyticsMeta = new HashMap<>();
            analyticsMeta.put("mime_type", mimeType);
            analyticsMeta.put("source", "transcodeAndUploadAudioUri");

            AudioTranscoderManager.transcodeAudio(audioFilePath,
                    analyticsMeta,
                    new AudioTranscoderManager.AudioTranscoderCallback() {
                        @Override
                        public void onSuccess(String transcodedPath) {
                            progressDialog.dismiss();
                            uploadFileCallback.apply(transcodedPath);
                        }

                        @Override
                        public void onFailure() {
                            progressDialog.dismiss();
                            uploadFileCallback.apply(audioFilePath);
                        }
                    });
        } else {
            progressDialog.dismiss();
            uploadFileCallback.apply(audioFilePath);
        }
    }

    /**
     * The extension list leaves out audio when the audio-object flag is off, matching
     * getSupportedMimeTypesFromFeatureFlags.
     */
    private String getValidFileExtensions() {
        FeatureFlagManager flagManager = FeatureFlagManager.getInstance();
        int idForExtensionList = flagManager.evaluateFlagForBooleanFeature(
                "enable-audio-object-creative-tools") ? R.string.canvas_file_picker_extension_types :
                R.string.canvas_file_picker_extension_types_no_audio;
        return getString(idForExtensionList);
    }
    private void uploadFilesToCanvas(WebCreativeToolsWebView.WebDrawingPageLimitsInfo pageLimitsInfo, ArrayList<String> assetTypesToAccept) {
        // The page limits are stored for addFilePickerFilesToCanvas, which reads them when the
        // picker result returns with code 163; multiple selection is allowed.
        mPageLimitsInfo = pageLimitsInfo;

        FilePickerUtils.startFilePicker(this, getSupportedMimeTypesFromAssetFilterTypes(assetTypesToAccept), 163, true);
    }

    private void uploadAudioFileToCanvas(String messageId) {
        // Single selection only, returning with code 166.
        mAddAudioToObjectMessageId = messageId;
        FilePickerUtils.startFilePicker(this, Constants.SUPPORTED_AUDIO_TYPES, 166, false);
    }

    private void startComposePhotoCameraActivity() {
        Intent intent;
        // Only the legacy camera screen is configured with the draft; both return their result
        // with code 165.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("android-use-camera-x-for-photos")) {
            intent = new Intent(this, ComposePhotoCameraXActivity.class);
        } else {
            intent = new Intent(this, ComposePhotoCameraActivity.class);
            ComposeItemUtils.configIntent(intent, mDraftItem);
        }
        startActivityForResult(intent, 165);
    }

    private void startComposeVideoCameraActivity() {
        Intent intent = new Intent(this, ComposeVideoCameraActivity.class);
        ComposeItemUtils.configIntent(intent, mDraftItem);

        // Asks the video screen to return a plain video path under
        // GENERIC_VIDEO_PATH_RESPONSE_KEY, which onActivityResult reads for code 164.
        intent.putExtra("GENERIC_VIDEO_REQUEST_KEY", true);
        startActivityForResult(intent, 164);
    }

    /**
     * Produces [{"imgUrl": path}, ...] in the order the paths were passed in.
     */
    private JSONArray getBackgroundImageJson() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (String url: mFilePathsForImageBackgrounds) {
            JSONObject jsonObject = new JSONObject();
                jsonObject.put("imgUrl", url);
            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    private HashMap<String, String> getFileUploadMapForWebView() {
        HashMap<String, String> uploadMap = new HashMap<>();

        for (Map.Entry<String, S3FileUpload> entry : mFileUploadMap.entrySet()) {
            // The resource URL's are expected to start with file:// by the Javascript web drawing engine
            uploadMap.put("file://" + entry.getKey(), entry.getValue().getS3Id());
        }

        return uploadMap;
    }

    private ArrayList<String> getAllUploadStatuses() {
        ArrayList<String> statuses = new ArrayList<>();

        for (HashMap.Entry<String, S3FileUpload> entry : mFileUploadMap.entrySet()) {
            statuses.add(entry.getValue().getUploadStatus());
        }

        return statuses;
    }

    /**
     * Finishing an existing handler before making a new one hides the overlay and stops its
     * runnable, so only one update chain runs at a time.
     */
    private void showUpdateUploadProgressSpinner() {
        if (mUpdateUploadProgressHandler != null) {
            mUpdateUploadProgressHandler.finishUpdatingProgress();
        }

        mUpdateUploadProgressHandler = new UpdateUploadProgressHandler(this);
        mUpdateUploadProgressHandler.startUpdatingProgress();
    }

    /*
     * Event bus handlers
     */
    @com.google.common.eventbus.Subscribe
    public void handleAssetUploadEvent(final S3UploadService.AssetUploadEvent event) {
        runOnUiThread(() -> {
            final String filePath = event.getLocalFilePath();
            final File file = new File(filePath);

            final S3FileUpload upload = new S3FileUpload(event.getAssetUploadStatus(),
                    event.getAssetS3Id(),
                    file.length(),
                    event.getBytesWrittenToOutputStream());

            switch (event.getAssetUploadStatus()) {
                case "success":
                    if (mFileUploadMap.containsKey(filePath)) {
                        mFileUploadMap.put(filePath, upload);
                    }

                    // The pdf's S3 id is copied even when the pdf path is not in the upload map.
                    if (event.getLocalFilePath().equals(mDraftItem.pdfFileUrl)) {
                        mDraftItem.s3PdfAttachment.s3Id = event.getAssetS3Id();
                    }
                    Log.e(LOG_TAG, "Upload success: " + filePath);
                    break;
                case "failed":
                    if (mFileUploadMap.containsKey(filePath)) {
                        mFileUploadMap.put(filePath, upload);
                    }

                    Log.e(LOG_TAG, "Upload failed: " + filePath);
                    break;
                case "pending":
                    mFileUploadMap.put(filePath, upload);
                    Log.e(LOG_TAG, "Upload pending: " + filePath);
                    break;
                case "upload_progress_updated":
                    if (mFileUploadMap.containsKey(filePath)) {
                        // Progress changes the existing entry in place instead of replacing it.
                        mFileUploadMap.get(filePath).setUploadProgressInBytes(event.getBytesWrittenToOutputStream());
                    }
                    break;
            }

            // With two uploads where one just succeeded and the other is still "pending", nothing
            // is reported yet; the later event for the second one triggers the check.
            boolean hasPendingUpload = Iterables.any(getAllUploadStatuses(),
                    uploadStatus -> Objects.equals(uploadStatus, "pending"));

            if (!hasPendingUpload) {
                onUploadsFinished(allUploadsDidSucceed());
            }
        });
    }

    @Override
    public void exitCreativeTools() {
        // The activity finishes without setting a result, and upload timing is logged as cancelled
        // early.
        logAssetUploadsInfoIfNeeded(true);
        cleanupData();
        finish();
    }

    @Override
    public void showStartOverAlert() {
        // Only confirming deletes and finishes; the cancel button has no action.
        DialogUtils.showAlert(WebCreativeToolsActivity.this,
            getString(R.string.title_cancel_new_compose_item), null,
            getString(R.string.button_delete_and_start_over), view -> {
                logAssetUploadsInfoIfNeeded(true);
                cleanupData();
                finish();
            },
            getString(R.string.cancel), null);
    }

    private void updateFileUploadMapWithOutstandingAssets(ArrayList<String> outstandingAssetUrls) {
        for (String fileUrl: mFileUploadMap.keySet()) {
            S3FileUpload fileUpload = mFileUploadMap.get(fileUrl);
            if (fileUpload != null) {
                fileUpload.setIsOnCanvas(outstandingAssetUrls.contains("file://" + fileUrl));
            }
        }
    }

    private void transcodeVideoAtUri(final Uri videoUri, VideoTranscodeCallback transcodeCallback) {
        // The transcode writes to a new cache file created for video/mp4.
        String transcodedVideoPath = FileUtils.createCachePath(this,"video/mp4");
        mVideoTranscoderManager.startTranscode(this, videoUri, transcodedVideoPath, new VideoTranscoderManager.VideoTranscoderCallback() {
            @Override
            public void onFailure(String errorMessage) {
                transcodeCallback.failure(errorMessage);
            }

            @Override
            public void onSuccess(String transcodedVideoPath) {
                // Success also needs a thumbnail; if it cannot be saved, the result is reported as
                // a failure.
                try {
                    String thumbnailPath = AudioVideoUtils.saveThumbnailForVideoToCache(transcodedVideoPath);
                    transcodeCallback.success(transcodedVideoPath, thumbnailPath);
                } catch (Exception e) {
                    transcodeCallback.failure("Could not generate thumbnail");
                    e.printStackTrace();
                }
            }
        });
    }

    private CanvasAsset startImageAssetUploadFromUri(Uri imageUri) {
        // Returns null when the image cannot be cached, which the background task counts as a
        // failed asset.
        String filePath =  FileUtils.saveImageUriToCache(this, imageUri);

        CanvasAsset thumbnailAsset = null;

        if (filePath != null) {
            thumbnailAsset = new CanvasAsset(filePath, false);
            S3UploadService.uploadCanvasAsset(this, thumbnailAsset, mS3UploadServiceSessionKey);
        }

        return thumbnailAsset;
    }

    private CanvasAsset startVideoAssetUploadFromUri(Uri addedVideoUri) throws IOException {
        // Throws when the video cannot be copied; every caller catches this and reports a failure.
        VideoInfoObject videoInfoObject = AudioVideoUtils.saveVideoToCacheAtUri(this, addedVideoUri);
        CanvasAsset videoAsset = new CanvasAsset(videoInfoObject, CanvasAsset.VideoOrigin.FILE_UPLOAD, false);
        S3UploadService.uploadCanvasAsset(this, videoAsset, mS3UploadServiceSessionKey);

        return videoAsset;
    }

    private void restoreUploadsAndRetry(CanvasAutoSave canvasAutoSave) {
        // Missing or unreadable files are skipped and logged. Every other upload is put back into
        // the map, successful ones included so their S3 ids reach the page, and unfinished ones
        // are marked pending and restarted at once so a Done press waits for them.
        ArrayList<String> missingFiles = new ArrayList<>();
        ArrayList<String> unreadableFiles = new ArrayList<>();

        Map<String, S3FileUpload> autoSavedUploadMap = canvasAutoSave.getFileUploadMap();
        for (HashMap.Entry<String, S3FileUpload> entry : autoSavedUploadMap.entrySet()) {
            String filePath = entry.getKey();
            File uploadFile = new File(filePath);

            if (!uploadFile.exists()) {
                missingFiles.add(filePath);
                continue;
            } else if (!uploadFile.canRead()) {
                unreadableFiles.add(filePath);
                continue;
            }

            S3FileUpload autoSavedUpload = entry.getValue();

            if (!autoSavedUpload.getUploadStatus().equals("success")) {
                autoSavedUpload.setUploadStatus("pending");
                // The draft's pdf is restarted with the "pdf" kind, as in onCreate.
                if (filePath.equals(mDraftItem.pdfFileUrl)) {
                    S3UploadService.startAssetUpload(
                            this,
                            filePath,
                            mS3UploadServiceSessionKey,
                            "pdf");
                } else {
                    S3UploadService.startAssetUpload(
                            this,
                            filePath,
                            mS3UploadServiceSessionKey);
                }
            }

            mFileUploadMap.put(filePath, autoSavedUpload);
        }

        CanvasAutoSave.Logger.logMissingAssetsIfNecessary(missingFiles, unreadableFiles);
    }

    /**
     * Lowercased names of these constants are the asset type strings the page sends to
     * launchFilePicker.
     */
    enum AssetFilterType {
        IMAGE,
        AUDIO,
        VIDEO,
        DOCUMENT
    }

    @Override
    public Activity getWebDrawingActivity() { return this; }

}
