package seesaw.shadowpuppet.co.seesaw.model;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Title, message and button label for an alert. Any of them may be null.
 */
public class ServerAlert extends APIObject {

    @c_2("title")
    public String title;

    @c_2("button_title")
    public String buttonTitle;

    @c_2("message")
    public String message;

    @Override
    protected String id() {
        return null;
    }
}
