package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;

/**
 * A pending parent request as a row, with the teacher's answer once the server has taken it.
 */
public class PendingParentApprovalRowData {
    public enum Status {
        PENDING,
        APPROVED,
        DECLINED
    }

    public ParentApprovalRequest request;
    public Status status = Status.PENDING;

    public PendingParentApprovalRowData(ParentApprovalRequest request) {
        this.request = request;
    }
}
