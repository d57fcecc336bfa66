package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;

/**
 * A page of a journal feed, with how many posts and comments of the class wait for approval (0
 * for those who don't approve).
 */
public class FeedObjectsResponse extends APIObjectList<FeedObject> {

    @SerializedName("unapproved_count")
    public int unapprovedCount;
}
