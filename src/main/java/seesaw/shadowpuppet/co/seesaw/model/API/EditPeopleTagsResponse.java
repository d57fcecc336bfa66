/*
 * Gson-mapped reply that carries the single item whose tagged people were edited, read from the
 * "item" key, and reports no id of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * The item after its tagged people changed.
 */
public class EditPeopleTagsResponse extends APIObject {

    @SerializedName("item")
    public Item item;

    @Override
    protected String id() {
        return null;
    }
}
