/*
 * Gson fills each field from the JSON key named above it, and blog_id also serves as the object's
 * id.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A class blog, or another class's blog connected to this one.
 */
public class Blog extends APIObject {

    @SerializedName("blog_id")
    public String blogId;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("url")
    public String url;

    /**
     * Any of these strings stays null when its key is absent.
     */
    @SerializedName("header_image_url")
    public String headerImageUrl;

    /**
     * Public here, unlike the protected id() of most sibling models.
     */
    @Override
    public String id() {
        return blogId;
    }
}
