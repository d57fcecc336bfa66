package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * The newly pinned activity and the activities that lost their pin to it.
 */
public class PinPromptResponse extends APIObject {

    @SerializedName("prompt")
    public Prompt prompt;

    @SerializedName("unpinned_prompts")
    public APIObjectList<Prompt> unpinnedPrompts;

    @Override
    protected String id() {
        return null;
    }
}
