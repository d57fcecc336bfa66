/*
 * Gson-mapped list of a class's students, nested under the "students" key; the wrapper has no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * A class's students.
 */
public class StudentListResponse extends APIObject {

    /**
     * Null when the key is absent.
     */
    @SerializedName("students")
    public APIObjectList<Person> students;

    @Override
    protected String id() {
        return null;
    }
}
