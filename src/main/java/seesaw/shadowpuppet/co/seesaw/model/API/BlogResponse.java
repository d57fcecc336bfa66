/*
 * Wraps the single Blog that Gson reads from the "blog" key; id() returns null, giving this
 * wrapper no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

public class BlogResponse extends APIObject {
    @SerializedName("blog")
    public Blog blog;

    @Override
    protected String id() {
        return null;
    }
}
