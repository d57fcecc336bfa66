package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A message from the prompt-library page; action names what the user did.
 */
public class PromptLibraryBridgePayload extends APIObject {

    @SerializedName("action")
    public String action;

    @Override
    protected String id() {
        return null;
    }
}
