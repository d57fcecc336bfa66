package seesaw.shadowpuppet.co.seesaw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void countTakesTheSingularFormatOnlyForOne() {
        assertEquals("1 item", StringUtils.getString(1, "%d item", "%d items"));
        assertEquals("0 items", StringUtils.getString(0, "%d item", "%d items"));
        assertEquals("2 items", StringUtils.getString(2, "%d item", "%d items"));
    }

    @Test
    public void namesAndLinksAreTakenOutOfText() {
        assertEquals("page.jpg", StringUtils.getFileNameFromUrl("https://cdn.example/a/b/page.jpg?sig=x/y#top"));
        assertEquals("https://example.org/art?id=3",
                StringUtils.getURL("see https://example.org/art?id=3 today"));
        assertNull(StringUtils.getURL("no link here"));
        assertTrue(StringUtils.isEmpty(" \n", true));
        assertFalse(StringUtils.isEmpty(" \n", false));
    }
}
