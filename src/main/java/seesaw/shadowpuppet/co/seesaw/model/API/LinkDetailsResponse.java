package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A web page's title, description and preview image, the image sent as base64.
 */
public class LinkDetailsResponse extends APIObject {

    @SerializedName("url")
    public String url;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("encoded_image")
    public String encodedImage;

    @SerializedName("image_mime_type")
    public String imageMimeType;

    /**
     * The image as a data: URL; PNG when the type is not given.
     */
    public String getEncodedImageWithMimeType() {
        final String mimeType = imageMimeType == null ? "image/png" : imageMimeType;
        return "data:" + mimeType + ";base64," + encodedImage;
    }

    @Override
    protected String id() {
        return null;
    }
}
