/*
 * Gson-mapped flags for whether the viewer may approve or delete a comment; both are false unless
 * set, and id() returns null because it has no identity.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class CommentPermissions extends APIObject {

    public CommentPermissions() {}

    @SerializedName("can_approve_comment")
    public boolean canApproveComment;

    @SerializedName("can_delete_comment")
    public boolean canDelete;

    @Override
    protected String id() {
        return null;
    }
}
