/*
 * Parses a prompt whose template item is a three-page collection and checks that
 * hasAnnotatedMultipageExampleOrTemplateItem reports it as true.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class PromptTest {
    private static final Gson GSON = new Gson();

    @Test
    public void aMultiPageTemplateItemNeedsPlusToEdit() {
        Prompt multiPage = GSON.fromJson("{\"prompt_id\":\"a1\","
                + "\"template_item\":{\"type\":\"collection\",\"num_collection_pages\":3}}", Prompt.class);
        assertTrue(multiPage.hasAnnotatedMultipageExampleOrTemplateItem());
    }
}
