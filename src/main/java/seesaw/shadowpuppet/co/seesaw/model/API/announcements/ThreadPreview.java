/*
 * Gson fills one inbox row from the reply's JSON keys; the conversation id doubles as the row's
 * id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * One conversation in an inbox list.
 */
public class ThreadPreview extends APIObject {

    @SerializedName("conversation_id")
    public String conversationId;

    @SerializedName("title")
    public String title;

    @SerializedName("last_message")
    public String lastMessage;

    /**
     * An int, so a reply without unread_count reads as 0.
     */
    @SerializedName("unread_count")
    public int unreadCount;

    @Override
    protected String id() {
        // Null when the reply lacks conversation_id.
        return conversationId;
    }
}
