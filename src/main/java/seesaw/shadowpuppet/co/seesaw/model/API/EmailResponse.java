/*
 * Gson-mapped reply that carries a drafted email: its recipient address, subject and body come
 * from the JSON keys named on each field, and it has no id of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A ready-made email to a teacher about an item.
 */
public class EmailResponse extends APIObject {

    @SerializedName("to_email_address")
    public String toEmailAddress;

    @SerializedName("subject")
    public String subject;

    @SerializedName("body")
    public String body;

    @Override
    protected String id() {
        return null;
    }
}
