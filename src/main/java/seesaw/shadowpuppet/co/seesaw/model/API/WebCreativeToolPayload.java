/*
 * Gson-mapped message from the creative-tools web page. action names the request, messageId is
 * returned as id() so a reply can be matched to the message, and parameters carries the action's
 * inputs. A single Parameters type holds the fields of every action. Each action fills only its
 * own fields, so the rest stay null, or false for booleans.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A message from the creative-tools page: the action, the id to answer it under, and the action's
 * parameters (each action fills only its own).
 */
public class WebCreativeToolPayload extends APIObject {

    /**
     * One flat bag for all actions. The reader must know which fields belong to the received
     * action.
     */
    public static class Parameters implements Serializable {
        @SerializedName("currentCreativeTool")
        public String currentCreativeTool;

        /**
         * A primitive, so an absent key reads as false.
         */
        @SerializedName("shouldSkipGoBackAlert")
        public boolean shouldSkipGoBackAlert;

        /**
         * The finished multi-page item, present only when the tools hand one back.
         */
        @SerializedName("webCollectionUploadData")
        public WebCollectionUploadData webCollectionUploadData;

        /**
         * An external address the page asks to open.
         */
        @SerializedName("externalURL")
        public String externalURL;

        @SerializedName("linkURL")
        public String linkURL;

        /**
         * Kept as parsed JSON and written back out unchanged.
         */
        @SerializedName("autoSavePagesData")
        public Object autoSavePagesData;

        /**
         * Page identifier that the auto-save and composite-image fields refer to.
         */
        @SerializedName("currentPageId")
        public String currentPageId;

        /**
         * Outer key and inner map are kept as strings from the JSON, with no further typing.
         */
        @SerializedName("compositeImageURLsToUpdate")
        public HashMap<String, HashMap<String, String>> compositeImageURLsToUpdate;

        /**
         * Page ids whose composite-image entries are to be removed.
         */
        @SerializedName("compositeImageURLsPageIdsToDelete")
        public ArrayList<String> compositeImageURLsPageIdsToDelete;

        /**
         * Values stay as generic parsed JSON, like autoSavePagesData.
         */
        @SerializedName("compositeImageScaleMappingsToUpdate")
        public HashMap<String, Object> compositeImageScaleMappingsToUpdate;

        @SerializedName("compositeImageScaleMappingsToDelete")
        public ArrayList<String> compositeImageScaleMappingsToDelete;

        /**
         * Media arrives inline as data URLs in the following string fields.
         */
        @SerializedName("audioDataUrl")
        public String audioDataUrl;

        @SerializedName("imageDataUrl")
        public String imageDataUrl;

        @SerializedName("videoDataUrl")
        public String videoDataUrl;

        @SerializedName("thumbnailDataUrl")
        public String thumbnailDataUrl;

        /**
         * Asset references still pending, as strings.
         */
        @SerializedName("outstandingAssets")
        public ArrayList<String> outstandingAssets;

        @SerializedName("alertTitle")
        public String alertTitle;

        @SerializedName("alertMessage")
        public String alertMessage;

        /**
         * Alert button options, as string pairs.
         */
        @SerializedName("alertOptions")
        public HashMap<String, String> alertOptions;

        /**
         * The error object stays a raw JSON string rather than being parsed.
         */
        @SerializedName("alertErrorObjectJsonString")
        public String alertErrorObjectJsonString;

        /**
         * A primitive, so it is false when the key is absent.
         */
        @SerializedName("currentPageHasVideo")
        public boolean currentPageHasVideo;

        @SerializedName("assetTypeFilters")
        public ArrayList<String> assetTypeFilters;

        @SerializedName("plusNuxToShow")
        public String plusNuxToShow;

        /**
         * Error text reported by the page's JavaScript.
         */
        @SerializedName("jsError")
        public String jsError;

        @SerializedName("logMessage")
        public String logMessage;

        /**
         * Arbitrary structured log data; values are generic parsed JSON.
         */
        @SerializedName("logPayload")
        public HashMap<String, Object> logPayload;

        @SerializedName("logLevel")
        public String logLevel;
    }

    @SerializedName("action")
    public String action;

    @SerializedName("messageId")
    public String messageId;

    @SerializedName("parameters")
    public Parameters parameters;

    @Override
    protected String id() {
        // messageId serves as the payload's id, so it is null when the page sent none.
        return messageId;
    }
}
