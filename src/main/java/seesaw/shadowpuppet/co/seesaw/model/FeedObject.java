package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * One entry of a journal feed. It goes by the id of what it holds.
 */
public class FeedObject extends APIObject {

    @SerializedName("item")
    public Item item;

    @SerializedName("comment")
    public Comment comment;

    public FeedObject(Item item) {
        this.item = item;
    }

    public FeedObject(Comment comment) {
        this.comment = comment;
    }

    @Override
    public String id() {
        if (item != null) {
            return item.itemId;
        }
        return comment != null ? comment.commentId : null;
    }

}
