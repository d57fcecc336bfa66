package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * The newly pinned item and the items that lost their pin to it.
 */
public class PinItemResponse extends APIObject {

    @SerializedName("pinned_item")
    public Item pinnedItem;

    @SerializedName("unpinned_items")
    public APIObjectList<Item> unpinnedItems;

    @Override
    protected String id() {
        return null;
    }
}
