/*
 * Gson-mapped reply carrying one class under the JSON key "class"; the wrapper has no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

/**
 * A class after its settings changed.
 */
public class SingleClassResponse extends APIObject {

    @SerializedName("class")
    public MCClass classObject;

    @Override
    protected String id() {
        return null;
    }
}
