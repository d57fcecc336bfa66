/*
 * Gson-mapped reply describing one push notification, with its picture, its message and its tap
 * action nested under the "notification" key. The nested type is reused as the row type of the
 * sectioned activity-center pages.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.NotificationAction;

/**
 * The details of a push notification: its picture and what tapping it does.
 */
public class NotificationInfoResponse extends APIObject {

    /**
     * A plain Serializable holder rather than an APIObject, so it has no id() of its own; its
     * notification_id key identifies it.
     */
    public static class Notification implements Serializable {
        @SerializedName("notification_id")
        public String notificationId;

        @SerializedName("image_url")
        public String imageUrl;

        @SerializedName("message")
        public String message;

        @SerializedName("action")
        public NotificationAction action;
    }

    @SerializedName("notification")
    public Notification notification;

    @Override
    protected String id() {
        return null;
    }
}
