/*
 * Base for API model classes that defines identity through the subclass's id(): equals and
 * hashCode both use it, and convertToJson turns any subclass into an org.json object by way of
 * Gson.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class APIObject implements Serializable {
    protected abstract String id();

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == null) {
            return false;
        } else{
            if (!(o instanceof  APIObject)) {
                return result;
            }

            APIObject secondObject = (APIObject) o;

            String firstObjectID = id();
            String secondObjectID = secondObject.id();

            // Equal only when both ids are non-null and match, regardless of which APIObject
            // subclass each side is.
            if (firstObjectID != null && secondObjectID != null) {
                result = firstObjectID.equals(secondObjectID);
            }
        }

        return result;
    }


    @Override
    public int hashCode() {
        String id = id();
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Serialises with Gson, reparses the text into a JSONObject, and returns null after printing
     * the stack trace if parsing fails.
     */
    public JSONObject convertToJson() {
        try {
            JSONObject json = new JSONObject(new Gson().toJson(this));
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
