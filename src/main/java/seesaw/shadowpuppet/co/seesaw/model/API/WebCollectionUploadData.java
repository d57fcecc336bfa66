package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;

/**
 * What the creative tools hand back when a multi-page item is finished.
 */
public class WebCollectionUploadData extends APIObject {

    @SerializedName("isDraft")
    public boolean isDraft;

    /**
     * The finished pages, their images named by upload id.
     */
    @SerializedName("pages")
    public APIObjectList<CollectionItemPage> pages;

    @Override
    protected String id() {
        return null;
    }
}
