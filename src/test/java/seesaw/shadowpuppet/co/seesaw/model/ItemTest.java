/*
 * Checks that an Item's likes match people by person id: two Person objects parsed with the same
 * id count as one like, and removing either clears it.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;

import org.junit.Test;

public class ItemTest {
    private static final Gson GSON = new Gson();

    private static Item item(String json) {
        return GSON.fromJson(json, Item.class);
    }

    @Test
    public void aLikeListsAPersonOnceAndAnUnlikeTakesThemOff() {
        Item item = item("{\"item_id\":\"i1\"}");
        Person ana = GSON.fromJson("{\"person_id\":\"p1\"}", Person.class);
        Person sameAna = GSON.fromJson("{\"person_id\":\"p1\"}", Person.class);

        item.addLikePerson(ana);
        // A separate object with the same id must not add a second entry.
        item.addLikePerson(sameAna);
        assertEquals(1, item.likeBy.size());
        item.removeLikePerson(sameAna);
        assertFalse(item.isLikedBy(ana));
    }
}
