/*
 * Holds the calendar's Item list, which Gson reads from the "items" key into an APIObjectList; it
 * stays null if the response lacks that key.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class CalendarItemsResponse extends APIObject {
    @SerializedName("items")
    public APIObjectList<Item> objects;

    @Override
    protected String id() {
        return null;
    }
}
