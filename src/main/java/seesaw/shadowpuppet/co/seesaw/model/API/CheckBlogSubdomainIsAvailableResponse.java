/*
 * Reports whether a requested blog subdomain is free, along with a server message and URL prefix;
 * a missing "available" key reads as false.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class CheckBlogSubdomainIsAvailableResponse extends APIObject {
    @SerializedName("available")
    public boolean available;

    @SerializedName("message")
    public String message;

    @SerializedName("url_prefix")
    public String urlPrefix;

    @Override
    protected String id() {
        return null;
    }
}
