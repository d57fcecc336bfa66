/*
 * Holds a snapshot of the creative tools' state together with the draft's identity, which the
 * constructor copies from a DraftItem. The constructor also decides, once, whether the snapshot is
 * persistent. Timer delays writes so that a burst of updates is written once. Each schedule
 * replaces the pending snapshot and restarts a one-second wait on the main looper. executePending
 * then turns the snapshot into JSON with Gson, stores it in Session, and for a persistent snapshot
 * also sets Session's persistent-autosave flags with the edit mode. Logger sends discard, recovery
 * and missing-asset events only while its own feature flag is on.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsWebView;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.S3FileUpload;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * What the creative tools autosave while the user edits (pages, current page, composite images and
 * their scale mappings), with enough of the draft to rebuild it. Stored as JSON through Session;
 * a draft eligible for persistent autosave also keeps its uploads and can be recovered after the
 * app was closed, within TIME_LIMIT_MILLIS of the last save.
 */
public class CanvasAutoSave {
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long TIME_LIMIT_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Each new schedule restarts this wait, so schedules at 0 ms and 600 ms produce a single write
     * at about 1600 ms.
     */
    private static final long SAVE_DELAY_MILLIS = 1000;

    /**
     * Logger.logDiscard sends the lowercased name, so TOO_MANY_ATTEMPTS goes out as
     * "too_many_attempts".
     */
    public enum DiscardReason {
        NOT_SIGNED_IN,
        USER_DISCARDED,
        TOO_MANY_ATTEMPTS,
        OVER_TIME_LIMIT,
        OTHER
    }

    /**
     * executePending maps DraftItemMode.EDIT to EDIT and every other draft mode to CREATE.
     */
    public enum EditMode {
        CREATE,
        EDIT
    }

    private String pagesData;
    private String currentId;
    private HashMap<String, HashMap<String, String>> compositeImageURLs = new HashMap<>();
    private HashMap<String, Object> compositeImageScaleMappings = new HashMap<>();
    /**
     * Stays null until setFileUploadMap is called.
     */
    private HashMap<String, S3FileUpload> fileUploadMap;
    private WebCreativeToolsWebView.WebDrawingPageLimitsInfo pageLimitsInfo;
    private DraftItem.PdfAttachment pdfAttachment;
    private DraftItem.DraftItemMode mode;
    private String itemId;
    private String classId;
    private Prompt inResponseToPrompt;
    private String pdfFilePath;
    private String pagesJsonFilePath;
    /**
     * Gson writes this field into the stored JSON along with the rest, so the saved data records
     * whether the draft was persistent.
     */
    private boolean persistent;

    public CanvasAutoSave(DraftItem draftItem) {
        mode = draftItem.mode;
        itemId = draftItem.itemId;
        classId = draftItem.getClassId();
        inResponseToPrompt = draftItem.inResponseToPrompt;
        pdfAttachment = draftItem.s3PdfAttachment;
        pdfFilePath = draftItem.pdfFileUrl;
        pagesJsonFilePath = draftItem.pagesJsonFilePath;
        // Decided once, when the snapshot is built, so a later change of the feature flag does not
        // affect this snapshot.
        persistent = isEligibleForPersistentAutoSave(draftItem);
    }

    /**
     * Attachments are left out: what makes them attachments is not kept in the autosave.
     */
    public static boolean isEligibleForPersistentAutoSave(DraftItem draftItem) {
        // The flag is evaluated first. The null check then comes before isAttachment, so a null
        // draft yields false instead of throwing.
        return FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature(FeatureFlagConstants.PERSIST_CREATIVE_TOOLS_AUTOSAVE)
                && draftItem != null && !draftItem.isAttachment();
    }

    public static boolean isWithinTimeLimit() {
        // The comparison is strict: a save exactly 86,400,000 ms old is already over the limit,
        // while one 23 hours old is within it.
        return System.currentTimeMillis() - Session.getInstance().getAutoSaveTime() < TIME_LIMIT_MILLIS;
    }

    /**
     * Where captured and copied assets go: the persistent directory while persistent autosave is on
     * (so a recovered drawing still finds them), else the cache.
     */
    public static File getOutputDirectoryForAsset() {
        // The same flag that governs persistence picks the directory, so assets land where a
        // recovered drawing will look for them.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature(FeatureFlagConstants.PERSIST_CREATIVE_TOOLS_AUTOSAVE)) {
            return getPersistentDirectoryForCreativeToolsAssets();
        }
        // The system temp directory is returned as is; unlike the persistent branch, it is not
        // created here.
        return new File(System.getProperty("java.io.tmpdir"));
    }

    public static File getPersistentDirectoryForCreativeToolsAssets() {
        File directory = new File(Session.getInstance().getApplication().getFilesDir(), "creative_tools_assets");
        // Runs on every call, so the directory exists before it is returned; if it already exists,
        // nothing changes.
        directory.mkdirs();
        return directory;
    }

    public String getPagesData() {
        return pagesData;
    }

    public void setPagesData(String pagesData) {
        this.pagesData = pagesData;
    }

    public String getCurrentId() {
        return currentId;
    }

    public void setCurrentPageId(String currentId) {
        this.currentId = currentId;
    }

    public Map<String, HashMap<String, String>> getCompositeImageURLs() {
        return compositeImageURLs;
    }

    public void addCompositeImageUrl(String pageId, HashMap<String, String> urls) {
        compositeImageURLs.put(pageId, urls);
    }

    public void removeCompositeImageUrl(String pageId) {
        compositeImageURLs.remove(pageId);
    }

    public Map<String, Object> getCompositeImageScaleMappings() {
        return compositeImageScaleMappings;
    }

    public void addToCompositeImageScaleMappings(String assetId, Object mapping) {
        compositeImageScaleMappings.put(assetId, mapping);
    }

    public void removeFromCompositeImageScaleMappings(String assetId) {
        compositeImageScaleMappings.remove(assetId);
    }

    public HashMap<String, S3FileUpload> getFileUploadMap() {
        // When no map was set, a fresh empty map is returned on each call, so entries added to it
        // never reach this object.
        return fileUploadMap == null ? new HashMap<>() : fileUploadMap;
    }

    public void setFileUploadMap(HashMap<String, S3FileUpload> fileUploadMap) {
        // Copies the map, so later changes to the caller's map do not alter the snapshot, but the
        // S3FileUpload values themselves are shared. A null argument throws.
        this.fileUploadMap = new HashMap<>(fileUploadMap);
    }

    public WebCreativeToolsWebView.WebDrawingPageLimitsInfo getPageLimitsInfo() {
        return pageLimitsInfo;
    }

    public void setPageLimitsInfo(WebCreativeToolsWebView.WebDrawingPageLimitsInfo pageLimitsInfo) {
        this.pageLimitsInfo = pageLimitsInfo;
    }

    public DraftItem.PdfAttachment getPdfAttachmentS3Info() {
        return pdfAttachment;
    }

    public void setS3PdfAttachment(DraftItem.PdfAttachment pdfAttachment) {
        this.pdfAttachment = pdfAttachment;
    }

    public DraftItem.DraftItemMode getMode() {
        return mode;
    }

    public String getItemId() {
        return itemId;
    }

    public String getClassId() {
        return classId;
    }

    public Prompt getInResponseToPrompt() {
        return inResponseToPrompt;
    }

    public String getPdfFilePath() {
        return pdfFilePath;
    }

    public String getPagesJsonFilePath() {
        return pagesJsonFilePath;
    }

    /**
     * Writes the latest scheduled data a moment after it was scheduled, so a burst of updates is
     * written once.
     */
    public static class Timer {
        /**
         * Bound to the main looper, so the delayed save runs on the main thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance is kept so that removeCallbacks can find and drop the earlier
         * post.
         */
        private final Runnable mSave = this::executePending;
        private CanvasAutoSave mPending;

        public void schedule(CanvasAutoSave canvasAutoSave) {
            mPending = canvasAutoSave;
            // Dropping the earlier post before posting again means only the newest wait can fire,
            // and it saves the newest snapshot.
            mHandler.removeCallbacks(mSave);
            mHandler.postDelayed(mSave, SAVE_DELAY_MILLIS);
        }

        public CanvasAutoSave getPendingAutoSaveData() {
            return mPending;
        }

        public void executePending() {
            // Also removes any queued post, so calling this directly flushes immediately and the
            // delayed post does not run afterwards.
            mHandler.removeCallbacks(mSave);
            if (mPending == null) {
                return;
            }
            Session.getInstance().setAutoSaveData(new Gson().toJson(mPending));
            if (mPending.persistent) {
                Session.getInstance().setFlagsForPersistentAutoSave(mPending.mode == DraftItem.DraftItemMode.EDIT ? EditMode.EDIT : EditMode.CREATE);
            }
            // Cleared after writing, so a later call does nothing until schedule is called again.
            mPending = null;
        }

        public void cancel() {
            mHandler.removeCallbacks(mSave);
            // Drops the pending snapshot without writing it.
            mPending = null;
        }
    }

    /**
     * Tells the backend's log what became of autosaved drawings, while "mobile-autosave-logging" is on.
     */
    public static class Logger {
        public static void logDiscard(DiscardReason reason) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("reason", reason.toString().toLowerCase());
            log("discard", payload);
        }

        public static void logRecovery() {
            log("recovery", new HashMap<>());
        }

        public static void logMissingAssetsIfNecessary(List<String> missingFiles, List<String> unreadableFiles) {
            // Nothing is sent when both lists are empty. A null list throws here.
            if (missingFiles.isEmpty() && unreadableFiles.isEmpty()) {
                return;
            }
            Map<String, Object> payload = new HashMap<>();
            payload.put("missingFiles", missingFiles);
            payload.put("unreadableFiles", unreadableFiles);
            log("missing_assets", payload);
        }

        private static void log(String event, Map<String, Object> payload) {
            // The flag is checked on every send, so turning it off stops logging immediately.
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature(FeatureFlagConstants.AUTO_SAVE_LOGGING)) {
                NetworkAdaptor.logDebugInfoWithPayload("creative_tools_autosave", event, payload);
            }
        }
    }
}
