/*
 * Holds an alert's title, message and button title as sent by the server; each is null when its
 * key is missing, and id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ServerAlert extends APIObject {

    @SerializedName("title")
    public String title;

    @SerializedName("button_title")
    public String buttonTitle;

    @SerializedName("message")
    public String message;

    @Override
    protected String id() {
        return null;
    }
}
