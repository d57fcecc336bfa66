/*
 * Holds the prompt count cap; when the response has no max_count, Gson leaves the initializer,
 * Integer.MAX_VALUE, in place as the limit.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptLimits extends APIObject {
    /** max number of prompts **/
    @SerializedName("max_count")
    public int maxCount = Integer.MAX_VALUE;

    @Override
    public String id() {
        return null;
    }
}
