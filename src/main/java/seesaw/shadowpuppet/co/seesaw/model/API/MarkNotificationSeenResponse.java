/*
 * Gson-mapped reply carrying a parent's refreshed notification counts, read from the
 * "notification_counts" key; the wrapper has no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * The parent's notification counts after one was seen.
 */
public class MarkNotificationSeenResponse extends APIObject {

    @SerializedName("notification_counts")
    public ParentNotificationCounts parentNotificationCounts;

    @Override
    protected String id() {
        return null;
    }
}
