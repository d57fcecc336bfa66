package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Where the PDF made from an item can be fetched.
 */
public class ExportItemToPdfResponse extends APIObject {

    @SerializedName("url")
    public String url;

    @Override
    protected String id() {
        return null;
    }
}
