package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * How many blogs are connected to a class.
 */
public class ConnectedBlogsCountResponse extends APIObject {

    @SerializedName("count")
    public int count;

    @Override
    protected String id() {
        return null;
    }
}
