package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A server-defined button the home screen shows (for example a link to a new feature).
 */
public class FeatureButton extends APIObject {

    @SerializedName("title")
    public String title;

    @SerializedName("url")
    public String url;

    @Override
    protected String id() {
        return null;
    }
}
