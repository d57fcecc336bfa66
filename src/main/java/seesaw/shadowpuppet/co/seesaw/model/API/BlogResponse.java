package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

/**
 * Wraps one Blog. The response has no id of its own, so id() returns null.
 */
public class BlogResponse extends APIObject {
    @c_2("blog")
    public Blog blog;

    @Override
    protected String id() {
        return null;
    }
}
