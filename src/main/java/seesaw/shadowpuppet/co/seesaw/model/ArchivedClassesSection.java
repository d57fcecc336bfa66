package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * A titled group of archived classes (for example one school year).
 */
public class ArchivedClassesSection extends APIObject {

    @SerializedName("title")
    public String title;

    @SerializedName("classes")
    public APIObjectList<MCClass> classes;

    @Override
    protected String id() {
        return null;
    }
}
