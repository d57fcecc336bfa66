package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * How many of something the account may have, and the error to show once it has that many.
 */
public class PlusLimit extends APIObject {

    @SerializedName("max_count")
    public int maxCount;

    @SerializedName("error_info")
    public APIError errorInfo;

    @Override
    protected String id() {
        return null;
    }
}
