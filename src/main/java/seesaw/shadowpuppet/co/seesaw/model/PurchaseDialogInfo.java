/*
 * Carries server-supplied texts for a purchase prompt: a button and its message, plus an alert
 * with title, body, detail, OK and cancel labels. buttonMessageText is read from "message_text".
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PurchaseDialogInfo extends APIObject {

    @SerializedName("button_text")
    public String buttonText;

    @SerializedName("message_text")
    public String buttonMessageText;

    @SerializedName("alert_title")
    public String alertTitle;

    @SerializedName("alert_text")
    public String alertText;

    @SerializedName("detail_text")
    public String detailText;

    @SerializedName("alert_ok_text")
    public String alertOKText;

    @SerializedName("alert_cancel_text")
    public String alertCancelText;

    @Override
    public String id() {
        return null;
    }
}
