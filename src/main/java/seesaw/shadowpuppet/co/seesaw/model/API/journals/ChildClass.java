/*
 * Gson model of a class linked to a child, holding its name, icon, grade level, class_id and a
 * numeric sort date.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ChildClass extends APIObject {
    @SerializedName("name")
    public String className;

    @SerializedName(value = "icon_id")
    public String iconId;

    @SerializedName(value = "icon_url")
    public String iconImageUrl;

    @SerializedName(value = "sort_date")
    public  double lastActiveDate;

    @SerializedName(value = "grade_level")
    public String gradeLevel;

    @SerializedName(value = "class_id")
    public String classId;

    /**
     * A null id means findObjectById, removeObjectById and findIndex never match these objects.
     */
    @Override
    protected String id() {
        return null;
    }
}
