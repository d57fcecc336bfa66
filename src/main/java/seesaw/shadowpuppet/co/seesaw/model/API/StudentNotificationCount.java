/*
 * Gson-mapped count of a student's unseen notifications in a single class; it is 0 when absent.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A student's unseen notifications in one class.
 */
public class StudentNotificationCount extends APIObject {

    @SerializedName("notification_count")
    public int notificationCount;

    @Override
    protected String id() {
        return null;
    }
}
