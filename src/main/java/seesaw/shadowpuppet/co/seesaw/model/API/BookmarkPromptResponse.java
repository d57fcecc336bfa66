/*
 * Pairs the duplicated Prompt from "duplicated_prompt" with library info parsed as a nested
 * PromptLibraryInfoResponse from "library_info"; either field is null when its key is absent.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class BookmarkPromptResponse extends APIObject {
    @SerializedName("duplicated_prompt")
    public Prompt duplicatedPrompt;

    @SerializedName("library_info")
    public PromptLibraryInfoResponse libraryInfo;

    @Override
    protected String id() {
        return null;
    }
}
