package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A school or district a teacher can share activities with.
 */
public class OrgOrDistrictAPIObject extends APIObject {

    @SerializedName("id")
    public String orgOrDistrictId;

    @SerializedName("name")
    public String name;

    @SerializedName("type")
    public String type;

    @Override
    protected String id() {
        return orgOrDistrictId;
    }
}
