package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

/**
 * The outcome of approving or declining a parent, with the class's new counts.
 */
public class PendingApprovalResultResponse extends APIObject {

    @SerializedName("succeed")
    public boolean succeed;

    @SerializedName("message")
    public String message;

    @SerializedName("class")
    public MCClass mcClass;

    @Override
    protected String id() {
        return null;
    }
}
