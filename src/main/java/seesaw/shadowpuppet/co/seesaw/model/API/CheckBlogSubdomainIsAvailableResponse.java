package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class CheckBlogSubdomainIsAvailableResponse extends APIObject {
    /**
     * An unassigned result reads as unavailable. message and urlPrefix may be null.
     */
    @c_2("available")
    public boolean available;

    @c_2("message")
    public String message;

    @c_2("url_prefix")
    public String urlPrefix;

    @Override
    protected String id() {
        return null;
    }
}
