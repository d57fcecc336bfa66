package seesaw.shadowpuppet.co.seesaw.model;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Permission flags for one comment; both are false in a new instance, and id() returns null.
 */
public class CommentPermissions extends APIObject {

    public CommentPermissions() {}

    @c_2("can_approve_comment")
    public boolean canApproveComment;

    @c_2("can_delete_comment")
    public boolean canDelete;

    @Override
    protected String id() {
        return null;
    }
}
