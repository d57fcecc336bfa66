/*
 * Bundles a Blog with student and item counts from the response; the counts are primitive ints, so
 * a missing key leaves them at 0 rather than null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

public class BlogDashboardInfo extends APIObject {
    @SerializedName("student_count")
    public int studentCount;

    @SerializedName("item_count")
    public int itemCount;

    @SerializedName("blog")
    public Blog blog;

    @Override
    protected String id() {
        return null;
    }
}
