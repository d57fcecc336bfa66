/*
 * Gson-mapped reply wrapping one activity under the "prompt" key; the wrapper has no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * Wraps one activity.
 */
public class PromptResponse extends APIObject {

    @SerializedName("prompt")
    public Prompt prompt;

    @Override
    protected String id() {
        return null;
    }
}
