package seesaw.shadowpuppet.co.seesaw.model.API;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A screenshot of a web page, sent as base64, with the page's description.
 */
public class LinkScreenshotResponse extends APIObject {

    @SerializedName("image")
    public String encodedImage;

    @SerializedName("description")
    public String description;

    /**
     * Null when there is no image or it does not decode.
     */
    public Bitmap getImage() {
        if (encodedImage == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected String id() {
        return null;
    }
}
