package seesaw.shadowpuppet.co.seesaw.model;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A class as returned by the API; id() yields its class_id.
 */
public class ClassInfo extends APIObject {

    @c_2("class_id")
    public String classId;

    @c_2("title")
    public String name;

    @c_2("subtitle")
    public String description;

    @Override
    protected String id() {
        return classId;
    }

}
