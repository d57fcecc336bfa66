package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ChildClass extends APIObject {
    @c_2("name")
    public String className;

    @c_2(value = "icon_id")
    public String iconId;

    @c_2(value = "icon_url")
    public String iconImageUrl;

    @c_2(value = "sort_date")
    public  double lastActiveDate;

    @c_2(value = "grade_level")
    public String gradeLevel;

    @c_2(value = "class_id")
    public String classId;

    /**
     * Returns null, so instances never compare equal and all hash to 0. classId is not used for
     * identity.
     */
    @Override
    protected String id() {
        return null;
    }
}
