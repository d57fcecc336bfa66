package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

/**
 * The counts default to 0 and blog to null when not assigned.
 */
public class BlogDashboardInfo extends APIObject {
    @c_2("student_count")
    public int studentCount;

    @c_2("item_count")
    public int itemCount;

    @c_2("blog")
    public Blog blog;

    @Override
    protected String id() {
        return null;
    }
}
