/*
 * Gson model holding one translated string from the text field.
 */
package seesaw.shadowpuppet.co.seesaw.translation.model.api;

import com.google.gson.annotations.SerializedName;

public class Translation {
    @SerializedName("text")
    public String text;
}
