package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A folder that items and activities are filed under.
 */
public class Tag extends APIObject {

    public enum TagType {
        Default,
        Flag,
        User,
        Blog
    }

    private static final int DEFAULT_COLOR = Color.GRAY;

    @SerializedName("tag_id")
    public String tagId;

    @SerializedName("name")
    public String tagName;

    @SerializedName("color")
    public String tagColorString;

    @SerializedName("type")
    public String tagType;

    @Override
    public String id() {
        return tagId;
    }

    /**
     * The folder's colour, grey when it has none or it is not a colour.
     */
    public int getColor() {
        try {
            return Color.parseColor(tagColorString);
        } catch (RuntimeException e) {
            return DEFAULT_COLOR;
        }
    }
}
