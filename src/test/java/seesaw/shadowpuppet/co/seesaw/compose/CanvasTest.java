/*
 * Plays the creative-tools canvas page through its bridge, using ComposeTest's helpers. drawing
 * turns on the react-creative-tools flag, opens the drawing tool from the add menu and checks the
 * initial canvas data the page asks for. One test adds two page pictures, waits for their uploads
 * on Done, finishes drafting with the returned upload ids, then checks that each posted page holds
 * the picture's bytes. The other test deletes a page's file, so its upload fails and Done gets no
 * answer.
 */
package seesaw.shadowpuppet.co.seesaw.compose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/** The creative-tools canvas, its page played through the bridge: finishing, and an upload that fails. */
public class CanvasTest extends ComposeTest {

    private WebCreativeToolsActivity drawing(AddItemsActivity add) throws Exception {
        // The flag is loaded into the session before the drawing button is pressed.
        flags("react-creative-tools");
        button(add, R.string.add_items_drawing).performClick();
        WebCreativeToolsActivity canvas = next(add, WebCreativeToolsActivity.class);
        JSONObject initial = new JSONObject(reply(canvas, send(canvas, "requestInitialCanvasData", "{}")));
        assertEquals("drawing", initial.getString("initialCreativeTool"));
        return canvas;
    }

    @Test
    public void aCanvasOfTwoPagesIsPosted() throws Exception {
        AddItemsActivity add = addItems();
        WebCreativeToolsActivity canvas = drawing(add);
        String first = addPicture(canvas);
        String second = addPicture(canvas);
        JSONObject uploaded = pressDone(canvas, first, second);
        // The Done reply maps each asset URL to its upload id, which becomes that page's composite
        // image id.
        finishDrafting(canvas, uploaded.getString(first), uploaded.getString(second));
        tagAndFile(canvas);
        answer(add, canvas);

        Item posted = backend.items(room).get(0);
        assertEquals(2, posted.numCollectionPages);
        // The expected bytes are the base64 text after the comma of the data URL the page sent.
        byte[] picture = Base64.decode(PAGE_PICTURE.substring(PAGE_PICTURE.indexOf(',') + 1), Base64.DEFAULT);
        for (CollectionItemPage page : posted.collectionPages.objects) {
            assertArrayEquals(picture, stored(page.compositeImageUrl));
        }
    }

    @Test
    public void aPageWhosePictureCannotBeUploadedHoldsDone() throws Exception {
        AddItemsActivity add = addItems();
        WebCreativeToolsActivity canvas = drawing(add);
        String page = addPicture(canvas);
        assertTrue(new File(page.substring("file://".length())).delete());
        String done = send(canvas, "onDoneButtonPressed", "{\"outstandingAssets\":[\"" + page + "\"]}");

        idleUntil(() -> null != inDialog(canvas.getString(R.string.asset_upload_failed_title)));
        // After the failure dialog shows, the Done message still has no reply and nothing was
        // posted.
        assertNull(reply(canvas, done));
        assertTrue(backend.items(room).isEmpty());
    }
}
