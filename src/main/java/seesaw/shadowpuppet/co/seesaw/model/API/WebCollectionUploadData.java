package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * What the creative tools hand back when a multi-page item is finished.
 */
public class WebCollectionUploadData extends APIObject {

    @SerializedName("isDraft")
    public boolean isDraft;

    @Override
    protected String id() {
        return null;
    }
}
