package seesaw.shadowpuppet.co.seesaw.model;

import com.google.common.collect.Sets;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;

public class CanvasAsset implements Serializable {

    @SerializedName("type")
    public String type;

    @SerializedName("mimeType")
    public String mimeType;

    @SerializedName("assetUrl")
    public String canvasAssetUrl;

    @SerializedName("thumbnailUrl")
    public String canvasThumbnailUrl;

    /**
     * Null for audio and for non-full-screen images; every video gets a map, because the origin
     * metadata is always stored in it.
     */
    @SerializedName("options")
    public HashMap<String, Object> options;

    /**
     * Raw paths as passed in. They are not transient, so Gson's default serialization in toJson
     * also emits them under their field names.
     */
    private String mThumbnailUrl;
    private String mUploadAssetUrl;

    private VideoOrigin mVideoOrigin;

    public enum VideoOrigin {
        SCREEN_RECORDING,
        VIDEO_RECORDING,
        FILE_UPLOAD
    }

    // image
    public CanvasAsset(String uploadAssetUrl, Boolean isFullScreen) {
        // isFullScreen is unboxed below, so a null value throws NullPointerException.
        mUploadAssetUrl = uploadAssetUrl;
        String mimeType = FileUtils.getMimeTypeFromPath(mUploadAssetUrl);

        this.type = "image";
        // Used when no mime type can be derived from the path.
        this.mimeType = (mimeType == null) ? "image/png" : mimeType;
        this.canvasAssetUrl = generateFileUploadUrl(mUploadAssetUrl);
        // Full-screen images get the lock and scale options; otherwise options stays null, and
        // Gson's default serialization leaves it out of the JSON.
        this.options = (isFullScreen) ? getFullScreenOptions() : null;

    }

    // video
    public CanvasAsset(String uploadAssetUrl, String thumbnailUrl, VideoOrigin origin, Boolean isFullScreen) {
        setupVideoAsset(uploadAssetUrl, thumbnailUrl, origin, isFullScreen);
    }

    /**
     * Takes the video and thumbnail paths from the info object and builds the asset through the
     * same setup as the path-based video constructor.
     */
    public CanvasAsset(VideoInfoObject videoInfoObject, VideoOrigin origin, Boolean isFullScreen) {
        setupVideoAsset(videoInfoObject.getVideoPath(), videoInfoObject.getThumbnailPath(), origin, isFullScreen);
    }

    // audio
    public CanvasAsset(String uploadAssetUrl) {
        // Audio assets take no full-screen flag and never get options.
        mUploadAssetUrl = uploadAssetUrl;
        String mimeType = FileUtils.getMimeTypeFromPath(mUploadAssetUrl);

        this.type = "audio";
        this.mimeType = (mimeType == null) ? "audio/mp3" : mimeType;
        this.canvasAssetUrl = generateFileUploadUrl(mUploadAssetUrl);

    }

    /**
     * Shared by both video constructors; origin must be non-null, because switching on a null enum
     * throws NullPointerException.
     */
    private void setupVideoAsset(String uploadAssetUrl, String thumbnailUrl, VideoOrigin origin, Boolean isFullScreen) {
        mUploadAssetUrl = uploadAssetUrl;
        mThumbnailUrl = thumbnailUrl;
        String mimeType = FileUtils.getMimeTypeFromPath(mUploadAssetUrl);

        this.type = "video";
        this.mimeType = (mimeType == null) ? "video/mp4" : mimeType;
        this.canvasAssetUrl = generateFileUploadUrl(mUploadAssetUrl);
        // Without a thumbnail path, canvasThumbnailUrl stays null.
        if (mThumbnailUrl != null) {
            this.canvasThumbnailUrl  = generateFileUploadUrl(mThumbnailUrl);
        }
        // A mutable empty map is needed here, rather than null as for images, because the metadata
        // entry is added below.
        this.options = (isFullScreen) ? getFullScreenOptions() : new HashMap<String, Object>();

        String origin_str = null;
        // Each case writes the constant's own name, e.g. FILE_UPLOAD gives "FILE_UPLOAD".
        switch (origin) {
            case SCREEN_RECORDING:
                origin_str = "SCREEN_RECORDING";
                break;
            case VIDEO_RECORDING:
                origin_str = "VIDEO_RECORDING";
                break;
            case FILE_UPLOAD:
                origin_str = "FILE_UPLOAD";
                break;
        }
        HashMap<String, String> metadata = new HashMap<String, String>();
        metadata.put("origin", origin_str);
        // E.g. a full-screen screen recording ends with options {lockStatus: "locked", scale: 1,
        // metadata: {origin: "SCREEN_RECORDING"}}.
        this.options.put("metadata", metadata);
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getUploadAssetUrl() {
        return mUploadAssetUrl;
    }

    private static String generateFileUploadUrl(String uploadAssetUrl) {
        return "file://" + uploadAssetUrl;
    }

    private static HashMap<String, Object> getFullScreenOptions() {
        // A fresh map on each call, so setupVideoAsset can add metadata without sharing state
        // between assets.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("lockStatus", "locked");
        map.put("scale", 1);
        return map;
    }

    public JSONObject toJson() throws JSONException {
        Gson gson = new Gson();
        // Gson writes the @SerializedName keys, and org.json reparses that string into a
        // JSONObject.
        return new JSONObject(gson.toJson(this));
    }

    public enum AssetType {
        IMAGE,
        VIDEO,
        AUDIO,
        DOCUMENT,
        NONE
    }

    public static AssetType getTypeFromMimeType(String mimeType) {
        // The sets are rebuilt from Constants on every call. The checks run in the order image,
        // video, audio, document, so a mime type listed in two sets resolves to the earlier
        // category, and an unlisted one gives NONE.
        Set<String> SUPPORTED_VIDEO_TYPES = Sets.newHashSet(Constants.SUPPORTED_VIDEO_TYPES);
        Set<String> SUPPORTED_IMAGE_TYPES = Sets.newHashSet(Constants.SUPPORTED_IMAGE_TYPES);
        Set<String> SUPPORTED_AUDIO_TYPES = Sets.newHashSet(Constants.SUPPORTED_AUDIO_TYPES);
        Set<String> SUPPORTED_DOCUMENT_TYPES = Sets.newHashSet(Constants.SUPPORTED_DOCUMENT_TYPES);

        if (SUPPORTED_IMAGE_TYPES.contains(mimeType)) {
            return AssetType.IMAGE;
        } else if (SUPPORTED_VIDEO_TYPES.contains(mimeType)) {
            return AssetType.VIDEO;
        } else if (SUPPORTED_AUDIO_TYPES.contains(mimeType)) {
            return AssetType.AUDIO;
        } else if (SUPPORTED_DOCUMENT_TYPES.contains(mimeType)) {
            return AssetType.DOCUMENT;
        } else {
            return AssetType.NONE;
        }
    }
}
