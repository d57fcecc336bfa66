package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * What tapping a notification does. Unknown or missing types read as UNKNOWN.
 */
public class NotificationAction extends APIObject {

    public enum ActionType {
        @SerializedName("url")
        URL,
        UNKNOWN
    }

    /**
     * The link a URL action opens; a universal link opens inside the app.
     */
    public static class UrlContent implements Serializable {

        public enum URLType {
            @SerializedName("universal_link")
            UNIVERSAL_LINK,
            @SerializedName("external_link")
            EXTERNAL_LINK,
            UNKNOWN
        }

        @SerializedName("type")
        public URLType urlType;

        @SerializedName("url")
        public String urlString;

        public URLType getURLType() {
            return urlType == null ? URLType.UNKNOWN : urlType;
        }
    }

    @SerializedName("type")
    public ActionType actionType;

    @SerializedName("url_content")
    public UrlContent urlContent;

    public ActionType getActionType() {
        return actionType == null ? ActionType.UNKNOWN : actionType;
    }

    @Override
    protected String id() {
        return null;
    }
}
