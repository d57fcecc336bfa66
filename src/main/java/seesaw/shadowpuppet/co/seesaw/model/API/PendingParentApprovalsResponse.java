/*
 * Gson-mapped list of parent requests still awaiting a teacher's approval, nested under the
 * "pending_approvals" key.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;

/**
 * Parents waiting for a teacher to let them in.
 */
public class PendingParentApprovalsResponse extends APIObject {

    /**
     * Null when the key is absent from the JSON.
     */
    @SerializedName("pending_approvals")
    public APIObjectList<ParentApprovalRequest> pendingApprovals;

    @Override
    protected String id() {
        return null;
    }
}
