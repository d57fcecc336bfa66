package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A folder that a blog's feed can be filtered by.
 */
public class BlogTagFilter extends APIObject {

    @SerializedName("tag_id")
    public String tagId;

    @SerializedName("name")
    public String name;

    @Override
    protected String id() {
        return tagId;
    }
}
