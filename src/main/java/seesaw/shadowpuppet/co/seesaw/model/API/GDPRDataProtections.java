package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * The privacy terms an account must accept, as the server words them.
 */
public class GDPRDataProtections extends APIObject {

    @SerializedName("required_protections")
    public List<String> requiredProtections;

    @Override
    protected String id() {
        return null;
    }
}
