package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A class icon: one of the server's predefined icons, or an uploaded picture whose id is its URL.
 */
public class PredefinedIcon extends APIObject {

    @SerializedName("icon_id")
    public String iconId;

    @SerializedName("icon_url")
    public String iconUrl;

    public PredefinedIcon(String iconId, String iconUrl) {
        this.iconId = iconId;
        this.iconUrl = iconUrl;
    }

    public String getCurrentIconUrl() {
        return iconUrl;
    }

    /**
     * An uploaded icon is stored with its URL as its id.
     */
    public boolean isCustomIcon() {
        return iconUrl != null && iconUrl.equals(iconId);
    }

    @Override
    protected String id() {
        return iconId;
    }
}
