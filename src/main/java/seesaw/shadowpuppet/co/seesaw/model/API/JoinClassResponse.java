package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * A class joined by its code, with the token that signs the device in to it.
 */
public class JoinClassResponse extends APIObject {

    @SerializedName("class")
    public MCClass classObject;

    @SerializedName("class_token")
    public String classToken;

    /**
     * The student whose own code it was; null for the class's shared code.
     */
    @SerializedName("person")
    public Person person;

    @Override
    protected String id() {
        return null;
    }
}
