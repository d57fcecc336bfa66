/*
 * Pairs a collection name with its Tag entries, which Gson reads into an APIObjectList from
 * "tags"; either field is null when its key is absent, and id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * A class that represents tags collections
 */
public class TagList extends APIObject {

    /**
     * The collection name
     */
    @SerializedName("name")
    public String name;

    @SerializedName("tags")
    public APIObjectList<Tag> tags;

    @Override
    protected String id() {
        return null;
    }
}
