package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A school subject that library activities are filed under.
 */
public class Subject extends APIObject {

    @SerializedName("code")
    public String code;

    @SerializedName("name")
    public String name;

    @Override
    protected String id() {
        return code;
    }
}
