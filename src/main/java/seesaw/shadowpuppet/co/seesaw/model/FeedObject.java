package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * One entry of a journal feed. It goes by the id of what it holds.
 */
public class FeedObject extends APIObject {

    @SerializedName("item")
    public Item item;

    public FeedObject(Item item) {
        this.item = item;
    }

    @Override
    public String id() {
        return item != null ? item.itemId : null;
    }
}
