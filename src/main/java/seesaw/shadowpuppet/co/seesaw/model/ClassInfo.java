/*
 * Gson-mapped class record whose server class_id is its APIObject identity through id(); title and
 * subtitle land in name and description.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ClassInfo extends APIObject {

    @SerializedName("class_id")
    public String classId;

    @SerializedName("title")
    public String name;

    @SerializedName("subtitle")
    public String description;

    @Override
    protected String id() {
        return classId;
    }

}
