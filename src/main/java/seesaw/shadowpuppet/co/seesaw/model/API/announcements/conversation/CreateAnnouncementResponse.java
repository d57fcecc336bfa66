/*
 * Gson reads only conversation_id from the reply, and id() hands the same value back as the
 * object's id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * The conversation an announcement was posted in.
 */
public class CreateAnnouncementResponse extends APIObject {

    @SerializedName("conversation_id")
    public String conversationId;

    @Override
    protected String id() {
        // Null when the reply has no conversation_id.
        return conversationId;
    }
}
