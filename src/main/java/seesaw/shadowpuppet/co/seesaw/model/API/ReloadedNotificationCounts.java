/*
 * Gson-mapped unread count of the messaging inbox; it is 0 when the key is absent.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Unread counts of the messaging inbox.
 */
public class ReloadedNotificationCounts extends APIObject {

    @SerializedName("messaging_count")
    public int messagingCount;

    @Override
    protected String id() {
        return null;
    }
}
