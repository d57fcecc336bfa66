package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * A page of the activities feed. lastKey is the next page's token, null on the last page.
 */
public class PromptsFeedResponse extends APIObject {

    @SerializedName("prompts")
    public APIObjectList<Prompt> promptsList;

    /**
     * How many activities still wait for the person's response; null when not counted.
     */
    @SerializedName("assigned_prompt_count")
    public Integer assignedPromptCount;

    @SerializedName("last_key")
    public String lastKey;

    /**
     * A feed with no activities and no further pages.
     */
    public static PromptsFeedResponse createEmptyResponse() {
        PromptsFeedResponse response = new PromptsFeedResponse();
        response.promptsList = new APIObjectList<>();
        return response;
    }

    @Override
    protected String id() {
        return null;
    }
}
