package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Information given from user logged in.
 */
public class AccountLoginResponse extends APIObject {

    @SerializedName("user_token")
    public String userToken;

    @SerializedName("person")
    public Person person;

    @SerializedName("data_protections")
    public GDPRDataProtections gdprDataProtections;

    /**
     * The values are typed Object, so each flag must be cast by the caller.
     */
    @SerializedName("feature_flags")
    public HashMap<String, Object> featureFlags;

    /**
     * Indicates if the logged-in user is associated with at least one class.
     *
     * @return - true if the user attends at least one class, false otherwise.
     */
    public boolean userAttendsClass() {
        // person must be non-null or this throws NullPointerException. A null or empty list both
        // give false.
        APIObjectList<MCClass> attendClassList = person.attendClassList;
        return attendClassList != null && !attendClassList.isEmpty();
    }

    /**
     * Indicates if the logged-in user is a teacher in at least one class.
     *
     * @return - true if the user is a teacher in at least one class, false otherwise.
     */
    public boolean userTeachesClass() {
        // Same rule as userAttendsClass: person must be set, and a null or empty list gives false.
        APIObjectList<MCClass> teachClassList = person.teachClassList;
        return teachClassList != null && !teachClassList.isEmpty();
    }

    @Override
    protected String id() {
        return null;
    }
}
