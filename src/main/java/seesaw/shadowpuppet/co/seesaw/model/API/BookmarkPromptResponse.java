package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * Holds the duplicated prompt plus library info. Either may be null.
 */
public class BookmarkPromptResponse extends APIObject {
    @c_2("duplicated_prompt")
    public Prompt duplicatedPrompt;

    @c_2("library_info")
    public PromptLibraryInfoResponse libraryInfo;

    @Override
    protected String id() {
        return null;
    }
}
