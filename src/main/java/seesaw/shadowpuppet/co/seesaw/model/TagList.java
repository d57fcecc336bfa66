package seesaw.shadowpuppet.co.seesaw.model;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * A class that represents tags collections
 */
public class TagList extends APIObject {

    /**
     * The collection name
     */
    @c_2("name")
    public String name;

    /**
     * tags is not initialised here, so it stays null until assigned. Check it before iterating.
     */
    @c_2("tags")
    public APIObjectList<Tag> tags;

    @Override
    protected String id() {
        return null;
    }
}
