package seesaw.shadowpuppet.co.seesaw.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Calendar;

import org.junit.Test;

import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;

public class ItemTest {
    private static final Gson GSON = new Gson();

    private static Item item(String json) {
        return GSON.fromJson(json, Item.class);
    }

    @Test
    public void typeAndMediaComeFromTheItemsJson() {
        Item pdf = item("{\"item_id\":\"i1\",\"type\":\"PDF\",\"link\":{\"url\":\"https://x/a.pdf\"},"
                + "\"image_urls\":{\"original\":\"o.png\",\"calendar_preview\":\"c.png\"}}");
        assertEquals(Item.ItemType.PDF, pdf.getItemType());
        assertTrue(pdf.hasLinkOrPdf());
        assertTrue(pdf.isAvailableToDownload());
        assertEquals("c.png", pdf.getMainImageUrlWithSize(Item.ItemImageSize.CalendarPreview));
        assertEquals("o.png", pdf.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail));

        assertEquals(Item.ItemType.Collection, item("{\"type\":\"collection\"}").getItemType());
        Item note = item("{\"type\":\"note\"}");
        assertFalse(note.isAvailableToDownload());
        assertNull(note.getMainImageUrlWithSize(Item.ItemImageSize.Original));
        assertEquals(Item.ItemType.Unknown, item("{\"type\":\"hologram\"}").getItemType());
        assertEquals(Item.ItemType.Unknown, item("{}").getItemType());
    }

    @Test
    public void likesApprovalAndPermissionsFollowTheRules() {
        Item item = item("{\"item_id\":\"i1\",\"approval_status\":\"approved\"}");
        Person ana = GSON.fromJson("{\"person_id\":\"p1\"}", Person.class);
        Person sameAna = GSON.fromJson("{\"person_id\":\"p1\"}", Person.class);

        assertFalse(item.isLikedBy(ana));
        item.addLikePerson(ana);
        item.addLikePerson(sameAna);
        assertEquals(1, item.likeBy.size());
        assertTrue(item.isLikedBy(sameAna));
        item.removeLikePerson(sameAna);
        assertFalse(item.isLikedBy(ana));

        assertTrue(item.isApproved());
        item.setApproved(false);
        assertFalse(item.isApproved());
        assertEquals("unapproved", item.approvalStatus);

        // No permissions from the server deny everything.
        assertFalse(item.getPermissions().canShare);
        assertFalse(item.getPermissions().canDelete);
    }

    @Test
    public void calendarDaysFallOnTheLocalMidnightTheCalendarLooksUp() {
        ItemDayCount day = GSON.fromJson("{\"date\":\"2021-03-04\",\"count\":2}", ItemDayCount.class);
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2021, Calendar.MARCH, 4, 15, 30, 12);
        assertEquals(DateTimeUtils.trimDate(afternoon.getTime()), day.getDate());
        assertNull(GSON.fromJson("{\"date\":\"March 4\"}", ItemDayCount.class).getDate());
    }
}
