package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * An activity (prompt) a teacher gives the class: its state, template and preview items, folders,
 * assignees, response counts and the requesting person's own response state.
 */
public class Prompt extends APIObject {

    /**
     * The prompt's lifecycle; each state has the string the server uses for it.
     */
    public enum State {
        NOT_SET(null),
        NEW("new"),
        SCHEDULED("scheduled"),
        PUBLISHED("published"),
        ARCHIVED("archived");

        private final String mApiString;

        State(String apiString) {
            mApiString = apiString;
        }

        public String getApiString() {
            return mApiString;
        }
    }

    /**
     * Where the person the prompt was fetched for stands; a shared device has no person.
     */
    public enum PersonResponseState {
        @SerializedName("no_response")
        NO_RESPONSE,
        @SerializedName("drafted")
        DRAFTED,
        @SerializedName("responded")
        RESPONDED,
        @SerializedName("not_eligible")
        NOT_ELIGIBLE,
        @SerializedName("shared_device")
        SHARED_DEVICE
    }

    /**
     * How a teacher may take the prompt away.
     */
    public enum RemovalBehavior {
        @SerializedName("delete")
        DELETE,
        @SerializedName("archive")
        ARCHIVE,
        @SerializedName("none")
        NONE
    }

    @SerializedName("prompt_id")
    public String promptId;

    @SerializedName("original_prompt_id")
    public String originalPromptId;

    @SerializedName("name")
    public String name;

    @SerializedName("class_id")
    public String classId;

    @SerializedName("state")
    public String state;

    /**
     * Null for prompts that are not yet published or scheduled.
     */
    @SerializedName("publish_date")
    public Double publishDate;

    @SerializedName("is_pinned")
    public boolean isPinned;

    @SerializedName("pin_date")
    public double pinDate;

    @SerializedName("is_bookmarked")
    public boolean isBookmarked;

    @SerializedName("can_share")
    public boolean canShare;

    @SerializedName("permissions")
    public PromptPermissions permissions;

    @SerializedName("tags")
    public APIObjectList<Tag> tags;

    @SerializedName("template_item")
    public Item templateItem;

    @SerializedName("preview_item")
    public Item previewItem;

    @SerializedName("assigned_to_entire_class")
    public boolean assignedToEntireClass;

    @SerializedName("assignees")
    public APIObjectList<Person> assignees;

    @SerializedName("accepts_new_responses")
    public Boolean acceptsNewResponses;

    @SerializedName("response_state")
    public PersonResponseState responseState;

    /**
     * The person's unfinished responses, oldest first.
     */
    @SerializedName("draft_item_ids")
    public List<String> draftItemIds;

    @SerializedName("removal_behavior")
    public RemovalBehavior removalBehavior;

    @SerializedName("approved_response_count")
    public int approvedResponseCount;

    @SerializedName("unapproved_response_count")
    public int unapprovedResponseCount;

    @SerializedName("draft_response_count")
    public int draftResponseCount;

    @SerializedName("assignees_without_response_count")
    public int assigneesWithoutResponseCount;

    @Override
    public String id() {
        return promptId;
    }

    /**
     * An unknown or missing state is NOT_SET.
     */
    public State getState() {
        if (state != null) {
            for (State candidate : State.values()) {
                if (state.equals(candidate.mApiString)) {
                    return candidate;
                }
            }
        }
        return State.NOT_SET;
    }

    public boolean isArchived() {
        return getState() == State.ARCHIVED;
    }

    public boolean isScheduledForLater() {
        return getState() == State.SCHEDULED;
    }

    /**
     * The server's answer when it gives one; otherwise every prompt but an archived one takes
     * responses.
     */
    public boolean getAcceptsNewResponses() {
        return acceptsNewResponses != null ? acceptsNewResponses : !isArchived();
    }

    /**
     * A prompt saved from the library is a copy that names the prompt it came from.
     */
    public boolean isOriginalPrompt() {
        return originalPromptId == null || originalPromptId.equals(promptId);
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public RemovalBehavior getRemovalBehavior() {
        return removalBehavior == null ? RemovalBehavior.NONE : removalBehavior;
    }

    public PersonResponseState getResponseStateForCurrentUser() {
        return responseState == null ? PersonResponseState.NO_RESPONSE : responseState;
    }

    public boolean hasDraftItem() {
        return draftItemIds != null && !draftItemIds.isEmpty();
    }

    public String getMostRecentDraftItemId() {
        return hasDraftItem() ? draftItemIds.get(draftItemIds.size() - 1) : null;
    }

    public Item getPreviewItem() {
        return previewItem;
    }

    /**
     * Null when the prompt names no assignees.
     */
    public List<Person> getAssignees() {
        return assignees == null ? null : assignees.objects;
    }

    public List<String> getAssigneeIds() {
        if (assignees == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (Person person : assignees.objects) {
            ids.add(person.personId);
        }
        return ids;
    }

    /**
     * The ids of the folders the prompt is filed in; empty when none.
     */
    public List<String> getFolderIds() {
        List<String> ids = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags.objects) {
                ids.add(tag.tagId);
            }
        }
        return ids;
    }

    /**
     * Multi-page preview or template items need Plus to open in the creative tools.
     */
    public boolean hasAnnotatedMultipageExampleOrTemplateItem() {
        return isMultipage(previewItem) || isMultipage(templateItem);
    }

    private static boolean isMultipage(Item item) {
        return item != null && item.getItemType() == Item.ItemType.Collection && item.numCollectionPages > 1;
    }
}
