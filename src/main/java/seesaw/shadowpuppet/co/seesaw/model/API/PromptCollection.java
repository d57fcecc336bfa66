/*
 * Gson-mapped prompt-library collection: its id, name and the ids of the activities it holds.
 * collectionId doubles as the object's id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * A named collection of prompt-library activities.
 */
public class PromptCollection extends APIObject {

    @SerializedName("collection_id")
    public String collectionId;

    @SerializedName("name")
    public String name;

    /**
     * Only ids are stored; the activities themselves must be fetched separately.
     */
    @SerializedName("prompt_ids")
    public APIObjectList<String> promptIds;

    @Override
    protected String id() {
        return collectionId;
    }
}
