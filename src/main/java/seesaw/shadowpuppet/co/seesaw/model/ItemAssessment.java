package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A skill rated on an item; a score of 0 means not rated.
 */
public class ItemAssessment extends APIObject {

    @SerializedName("name")
    public String name;

    @SerializedName("score")
    public int score;

    @Override
    protected String id() {
        return null;
    }
}
