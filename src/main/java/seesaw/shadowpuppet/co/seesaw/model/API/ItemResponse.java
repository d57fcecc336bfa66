/*
 * Gson-mapped reply holding one item under the "item" key; the wrapper itself reports no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * Wraps one item.
 */
public class ItemResponse extends APIObject {

    @SerializedName("item")
    public Item item;

    @Override
    protected String id() {
        return null;
    }
}
