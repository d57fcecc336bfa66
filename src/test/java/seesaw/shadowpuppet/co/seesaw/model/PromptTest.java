package seesaw.shadowpuppet.co.seesaw.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;

public class PromptTest {
    private static final Gson GSON = new Gson();

    @Test
    public void aPromptsStateAndTheCurrentPersonsResponseComeFromItsJson() {
        Prompt archived = GSON.fromJson("{\"prompt_id\":\"a1\",\"state\":\"archived\",\"response_state\":\"drafted\","
                + "\"draft_item_ids\":[\"d1\",\"d2\"],\"tags\":{\"objects\":[{\"tag_id\":\"f1\"},{\"tag_id\":\"f2\"}]},"
                + "\"assignees\":{\"objects\":[{\"person_id\":\"s1\"}]},"
                + "\"template_item\":{\"type\":\"collection\",\"num_collection_pages\":3}}", Prompt.class);
        assertEquals(Prompt.State.ARCHIVED, archived.getState());
        assertTrue(archived.isArchived());
        assertFalse(archived.getAcceptsNewResponses());
        assertEquals(Prompt.PersonResponseState.DRAFTED, archived.getResponseStateForCurrentUser());
        assertEquals("d2", archived.getMostRecentDraftItemId());
        assertEquals(Arrays.asList("f1", "f2"), archived.getFolderIds());
        assertEquals(Arrays.asList("s1"), archived.getAssigneeIds());
        assertTrue(archived.hasAnnotatedMultipageExampleOrTemplateItem());

        Prompt fresh = GSON.fromJson("{\"prompt_id\":\"n1\",\"state\":\"scheduled\"}", Prompt.class);
        assertTrue(fresh.isScheduledForLater());
        assertTrue(fresh.getAcceptsNewResponses());
        assertEquals(Prompt.PersonResponseState.NO_RESPONSE, fresh.getResponseStateForCurrentUser());
        assertEquals(Prompt.RemovalBehavior.NONE, fresh.getRemovalBehavior());
        assertFalse(fresh.hasDraftItem());
        assertNull(fresh.getAssigneeIds());
        assertFalse(fresh.hasAnnotatedMultipageExampleOrTemplateItem());
        assertEquals(Prompt.State.NOT_SET, GSON.fromJson("{\"state\":\"lost\"}", Prompt.class).getState());
        assertEquals("published", Prompt.State.PUBLISHED.getApiString());
    }
}
