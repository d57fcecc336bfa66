/*
 * Tests that a share sent into the app by another app either becomes a post or ends with an alert.
 * Each test builds OpenInActivity from an ACTION_SEND intent made by share. It then follows the
 * activity to the creative-tools canvas and drives the canvas through send and reply messages.
 * Next, answer hands the canvas's result back to the share activity. Last, the test checks that
 * the share activity finished and what the backend stored for room. The image and PDF cases follow
 * the same steps, but the PDF case first waits for the canvas to be started.
 */
package seesaw.shadowpuppet.co.seesaw.compose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.openIn.OpenInActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/** Sharing into the app from another app (ACTION_SEND, the manifest's filter). */
public class OpenInTest extends ComposeTest {
    /**
     * Arbitrary bytes, compared byte for byte with what the backend stored, so they need not form
     * a real image.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4, 5, 6, 7, 8};

    /** What the sending app shares: a content Uri its provider serves, and the type it declares. */
    private static Intent share(String type, byte[] content) {
        // The stream extra carries the Uri and setType sets the declared MIME type; the tests vary
        // only the type to reach the image, PDF and refused branches.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, OtherAppFiles.file("shared-7", type, content));
    }

    @Test
    public void aSharedImageBecomesAPost() throws Exception {
        OpenInActivity openIn = Robolectric.buildActivity(OpenInActivity.class, share("image/jpeg", PHOTO)).setup().get();

        WebCreativeToolsActivity canvas = next(openIn, WebCreativeToolsActivity.class);
        JSONObject initial = new JSONObject(reply(canvas, send(canvas, "requestInitialCanvasData", "{}")));
        String image = "file://" + initial.getJSONArray("imagesForFullScreenBackground").getJSONObject(0).getString("imgUrl");
        String page = addPicture(canvas);
        // pressDone gets both the background image and the added page, and its reply is read by
        // those two strings: the page key gives the draft and the image key gives the stored
        // photo.
        JSONObject uploaded = pressDone(canvas, image, page);
        finishDrafting(canvas, uploaded.getString(page));
        Item item = tagAndFile(canvas);
        answer(openIn, canvas);

        assertTrue(openIn.isFinishing());
        // The result intent carries the updated item under UPDATED_ITEM_KEY, and its id must match
        // both the id tagAndFile returned and the first item the backend holds for room.
        assertEquals(item.itemId, ((Item) shadowOf(openIn).getResultIntent().getSerializableExtra(Constants.UPDATED_ITEM_KEY)).itemId);
        assertEquals(item.itemId, backend.items(room).get(0).itemId);
        // The stored upload equals the shared bytes, so the photo went up unchanged.
        assertArrayEquals(PHOTO, stored(uploaded.getString(image)));
    }

    @Test
    public void aSharedPdfBecomesAPost() throws Exception {
        byte[] pdf = pdf(PDRectangle.A4, PDRectangle.A6);
        OpenInActivity openIn = Robolectric.buildActivity(OpenInActivity.class, share("application/pdf", pdf)).setup().get();

        // Waits until the share activity has started its next activity before next looks for the
        // canvas.
        idleUntil(() -> shadowOf(openIn).peekNextStartedActivity() != null);
        WebCreativeToolsActivity canvas = next(openIn, WebCreativeToolsActivity.class);
        JSONObject initial = new JSONObject(reply(canvas, send(canvas, "requestInitialCanvasData", "{}")));
        assertEquals(2, initial.getJSONArray("imagesForFullScreenBackground").length());
        String page = addPicture(canvas);
        finishDrafting(canvas, pressDone(canvas, page).getString(page));
        Item item = tagAndFile(canvas);
        answer(openIn, canvas);

        assertTrue(openIn.isFinishing());
        assertEquals(item.itemId, backend.items(room).get(0).itemId);
        // The post keeps the whole shared PDF, not its rendered pages.
        assertArrayEquals(pdf, stored(backend.items(room).get(0).linkOrPdf.url));
    }

    /** Signed out, or a type the tools don't open: an alert, whose OK ends the share. */
    @Test
    public void aShareTheAppCannotTakeEndsWithAnAlert() {
        // A text/plain share is refused with the error-title alert, and clicking its OK finishes
        // the activity.
        OpenInActivity text = Robolectric.buildActivity(OpenInActivity.class, share("text/plain", PHOTO)).setup().get();
        assertNotNull(inDialog(text.getString(R.string.share_item_to_seesaw_error_title)));
        inDialog("OK").performClick();
        assertTrue(text.isFinishing());

        // After logout, even a JPEG share, which succeeds while signed in, gets the sign-in alert
        // and starts no activity.
        Session.getInstance().logout();
        OpenInActivity signedOut = Robolectric.buildActivity(OpenInActivity.class, share("image/jpeg", PHOTO)).setup().get();
        assertNotNull(inDialog("Sign in to share"));
        assertNull(shadowOf(signedOut).getNextStartedActivity());
    }
}
