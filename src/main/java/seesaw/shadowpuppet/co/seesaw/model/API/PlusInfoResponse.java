package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;

/**
 * The Plus status after a trial starts or an introduction is seen.
 */
public class PlusInfoResponse extends APIObject {

    @SerializedName("plus_info")
    public PlusInfo plusInfo;

    @Override
    protected String id() {
        return null;
    }
}
