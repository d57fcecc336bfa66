package seesaw.shadowpuppet.co.seesaw.model;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Display strings for a purchase dialog: a button with its message, then an alert with OK and
 * cancel labels. Any field may be null.
 */
public class PurchaseDialogInfo extends APIObject {

    @c_2("button_text")
    public String buttonText;

    @c_2("message_text")
    public String buttonMessageText;

    @c_2("alert_title")
    public String alertTitle;

    @c_2("alert_text")
    public String alertText;

    @c_2("detail_text")
    public String detailText;

    @c_2("alert_ok_text")
    public String alertOKText;

    @c_2("alert_cancel_text")
    public String alertCancelText;

    @Override
    public String id() {
        return null;
    }
}
