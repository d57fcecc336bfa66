package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class CalendarItemsResponse extends APIObject {
    /**
     * The field is named objects but holds the items list. It is null until assigned.
     */
    @c_2("items")
    public APIObjectList<Item> objects;

    @Override
    protected String id() {
        return null;
    }
}
