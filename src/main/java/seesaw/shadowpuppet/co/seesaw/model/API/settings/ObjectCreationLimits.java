/*
 * Gson model of server-set creation limits: per-account and per-collection counts plus character
 * limits for prompts, prompt collections, announcements, messages and public profile text. It
 * carries no id, so id() returns null and instances never compare equal through APIObject.equals.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.settings;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ObjectCreationLimits extends APIObject {

    /**
     * Public constants for callers; the int fields below are not initialised from them, so a key
     * missing from the JSON leaves its field at 0.
     */
    public static final int DEFAULT_ANNOUNCEMENT_CHAR_LIMIT = 999;
    public static final int DEFAULT_MESSAGE_CHAR_LIMIT = 999;

    // Prompts
    @SerializedName(value = "max_prompts_per_prompt_collection")
    public int maxPromptsInCollection;

    @SerializedName(value = "max_prompt_collections_per_account")
    public int maxPromptCollectionsPerAccount;

    @SerializedName(value = "prompt_name_character_limit")
    public int promptTeacherNameCharacterLimit;

    @SerializedName(value = "prompt_text_character_limit")
    public int promptTeacherInstructionsCharacterLimit;

    @SerializedName(value = "prompt_teacher_notes_character_limit")
    public int promptTeacherNotesCharacterLimit;

    @SerializedName(value = "prompt_collection_name_character_limit")
    public int promptCollectionNameCharLimit;

    @SerializedName(value = "prompt_collection_description_character_limit")
    public int promptCollectionDescCharLimit;

    // Announcements
    @SerializedName(value = "announcement_character_limit")
    public int announcementCharLimit;

    // Messages
    @SerializedName(value = "message_character_limit")
    public int messageCharLimit;

    // Public Profiles
    @SerializedName(value = "public_profile_description_character_limit")
    public int publicProfileDescCharLimit;

    @SerializedName(value = "public_profile_display_name_character_limit")
    public int publicProfileDisplayNameCharLimit;

    @Override
    protected String id() {
        return null;
    }
}
