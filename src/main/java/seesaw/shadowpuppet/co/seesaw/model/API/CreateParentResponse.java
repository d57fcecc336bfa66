package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * needApproval is true when the teacher must approve the new parent before they can sign in.
 */
public class CreateParentResponse extends APIObject {

    @SerializedName("need_approval")
    public boolean needApproval;

    @Override
    protected String id() {
        return null;
    }
}
