package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import d.c.d.y.c_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class FamilyInfoChildrenResponse extends APIObject {

    @c_2("children_ids")
    public List<String> childrenIds;

    @c_2("children")
    public APIObjectList<Child> children;

    /**
     * Returns null, so instances never compare equal. Nothing here keeps childrenIds and children
     * in step.
     */
    @Override
    protected String id() {
        return null;
    }
}
