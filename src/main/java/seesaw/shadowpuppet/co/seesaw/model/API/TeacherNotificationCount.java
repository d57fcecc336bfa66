/*
 * Gson-mapped per-class teacher counts: unseen notifications, unapproved items and unapproved
 * parents, each 0 when its key is missing.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A teacher's unseen notifications and waiting approvals in one class.
 */
public class TeacherNotificationCount extends APIObject {

    @SerializedName("notification_count")
    public int notificationCount;

    /**
     * Posts awaiting the teacher's approval.
     */
    @SerializedName("unapproved_item_count")
    public int unapprovedItemCount;

    /**
     * Parents awaiting approval to join.
     */
    @SerializedName("unapproved_parent_count")
    public int unapprovedParentCount;

    @Override
    protected String id() {
        return null;
    }
}
