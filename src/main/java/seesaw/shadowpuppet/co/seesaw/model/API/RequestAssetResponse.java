package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Permission to upload one asset: the request to send it with, the id it will have, and a second
 * request for a retry.
 */
public class RequestAssetResponse extends APIObject {

    /**
     * An HTTP request for uploading the file's bytes.
     */
    public static class UploadRequest implements Serializable {
        @SerializedName("url")
        public String url;

        @SerializedName("method")
        public String method;

        @SerializedName("headers")
        public HashMap<String, String> headers;
    }

    @SerializedName("upload_request")
    public UploadRequest uploadRequest;

    @SerializedName("asset_s3_id")
    public String assetS3Id;

    @SerializedName("retry_s3_upload_request")
    public RequestAssetResponse retryS3UploadRequest;

    @Override
    protected String id() {
        return assetS3Id;
    }
}
