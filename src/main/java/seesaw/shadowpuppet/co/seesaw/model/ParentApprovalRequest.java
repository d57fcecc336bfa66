package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A parent asking to join a student's journal, waiting for the teacher.
 */
public class ParentApprovalRequest extends APIObject {

    @SerializedName("parent")
    public Person parent;

    @SerializedName("student")
    public Person student;

    @Override
    protected String id() {
        return null;
    }
}
