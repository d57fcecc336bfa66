/*
 * Gson-mapped parent dashboard that adds the parent, the privacy terms and two kinds of
 * notification counts to the shared dashboard fields.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * A parent's dashboard: the parent with their children and notification counts.
 */
public class ParentDashboardInfoResponse extends DashboardInfoResponse {

    @SerializedName("parent")
    public Person parent;

    @SerializedName("data_protections")
    public GDPRDataProtections gdprDataProtections;

    @SerializedName("notification_counts")
    public ParentNotificationCounts notificationCounts;

    /**
     * Messaging-inbox unread counts, kept apart from the activity counts above.
     */
    @SerializedName("reloaded_counts")
    public ReloadedNotificationCounts reloadedCounts;
}
