package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Names one waiting item or comment, at the version the teacher saw, for approving many at once.
 */
public class FeedObjectApprovalInfo extends APIObject {

    @SerializedName("object_id")
    public String objectId;

    @SerializedName("object_type")
    public String objectType;

    @SerializedName("version")
    public String version;

    @Override
    protected String id() {
        return objectId;
    }
}
