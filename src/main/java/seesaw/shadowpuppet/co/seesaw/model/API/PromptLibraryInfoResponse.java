package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Where an activity stands in the prompt library: the collections that could hold it.
 */
public class PromptLibraryInfoResponse extends APIObject {

    @SerializedName("collections")
    public List<PromptCollection> collections;

    @Override
    protected String id() {
        return null;
    }
}
