package seesaw.shadowpuppet.co.seesaw.model.API.settings;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ObjectCreationLimits extends APIObject {

    /**
     * Fallback limits for announcements and messages. This class does not apply them to the fields
     * below.
     */
    public static final int DEFAULT_ANNOUNCEMENT_CHAR_LIMIT = 999;
    public static final int DEFAULT_MESSAGE_CHAR_LIMIT = 999;

    // Prompts
    @c_2(value = "max_prompts_per_prompt_collection")
    public int maxPromptsInCollection;

    @c_2(value = "max_prompt_collections_per_account")
    public int maxPromptCollectionsPerAccount;

    @c_2(value = "prompt_name_character_limit")
    public int promptTeacherNameCharacterLimit;

    @c_2(value = "prompt_text_character_limit")
    public int promptTeacherInstructionsCharacterLimit;

    @c_2(value = "prompt_teacher_notes_character_limit")
    public int promptTeacherNotesCharacterLimit;

    @c_2(value = "prompt_collection_name_character_limit")
    public int promptCollectionNameCharLimit;

    @c_2(value = "prompt_collection_description_character_limit")
    public int promptCollectionDescCharLimit;

    // Announcements
    @c_2(value = "announcement_character_limit")
    public int announcementCharLimit;

    // Messages
    @c_2(value = "message_character_limit")
    public int messageCharLimit;

    // Public Profiles
    @c_2(value = "public_profile_description_character_limit")
    public int publicProfileDescCharLimit;

    @c_2(value = "public_profile_display_name_character_limit")
    public int publicProfileDisplayNameCharLimit;

    /**
     * Returns null, so two limit objects never compare equal and both hash to 0. A list's
     * duplicate check never rejects them.
     */
    @Override
    protected String id() {
        return null;
    }
}
