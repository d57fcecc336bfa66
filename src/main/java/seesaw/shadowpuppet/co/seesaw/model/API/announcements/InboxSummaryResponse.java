package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * An inbox: its conversations, newest first, and how many notifications are still unseen.
 */
public class InboxSummaryResponse extends APIObject {

    @SerializedName("threads")
    public List<ThreadPreview> threads;

    @SerializedName("unseen_notification_count")
    public int unseenNotificationCount;

    @Override
    protected String id() {
        return null;
    }
}
