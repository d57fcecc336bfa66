/*
 * Wraps the BlogTagFilter entries that Gson reads from the "tags" key into an APIObjectList; the
 * list is null when the key is missing, and id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.BlogTagFilter;

public class BlogTagsFilterResponse extends APIObject {
    @SerializedName("tags")
    public APIObjectList<BlogTagFilter> tags;

    @Override
    protected String id() {
        return null;
    }
}
