package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A note on an item that only teachers see, written or recorded.
 */
public class PrivateNote extends APIObject {

    public enum Type {
        Text,
        Audio
    }

    @SerializedName("private_note_id")
    public String privateNoteId;

    @SerializedName("type")
    public String type;

    @SerializedName("text")
    public String text;

    @SerializedName("author")
    public Person person;

    @SerializedName("create_date")
    public long createDate;

    @SerializedName("audio_url")
    public String audioUrl;

    @SerializedName("audio_duration")
    public double audioDuration;

    /**
     * Only "audio" is a recording; anything else is shown as text.
     */
    public Type getType() {
        return "audio".equals(type) ? Type.Audio : Type.Text;
    }

    @Override
    protected String id() {
        return privateNoteId;
    }
}
