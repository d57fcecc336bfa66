/*
 * Tests picking a file in a gallery app, first from the add menu and then from inside the canvas.
 * The activity under test starts a chooser, and pick answers it with RESULT_OK and a content Uri
 * for the file. A picked picture becomes one background file, a PDF becomes one rendered
 * background per page and later a post that keeps the original PDF, and any other type gets an
 * alert. Inside the canvas, a picked picture comes back as an asset that the done step uploads.
 * installGallery runs before every test.
 */
package seesaw.shadowpuppet.co.seesaw.compose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/** Files picked in a gallery app: from the add menu, and into the canvas. */
public class PickTest extends ComposeTest {
    private static final byte[] PICTURE = {9, 8, 7, 6, 5};

    /**
     * Runs before every test, so each one starts with the gallery installed.
     */
    @Before
    public void aGallery() {
        installGallery();
    }

    /** The gallery answers the picker the activity started with the file. */
    private static void pick(Activity activity, String name, String type, byte[] content) {
        // getNextStartedActivity removes the intent it returns, so each pick consumes the chooser
        // the last click started; the ACTION_CHOOSER check fails fast if something else was
        // started.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // Delivers the result as a gallery app would, with the file's Uri as the data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(OtherAppFiles.file(name, type, content)));
    }

    @Test
    public void aPickedPictureOpensTheCanvasOnIt() throws Exception {
        AddItemsActivity add = addItems();
        button(add, R.string.gallery).performClick();
        pick(add, "beans.png", "image/png", PICTURE);

        // Uses peek rather than get, so the started canvas stays queued for next to take.
        idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        ArrayList<String> backgrounds = next(add, WebCreativeToolsActivity.class).getIntent().getStringArrayListExtra("IMAGES_FOR_BACKGROUNDS_KEY");
        assertEquals(1, backgrounds.size());
        // The single background is a local path whose bytes equal the picked file.
        assertArrayEquals(PICTURE, Files.readAllBytes(Paths.get(backgrounds.get(0))));
    }

    @Test
    public void aPickedPdfOpensTheCanvasOnItsPagesAndIsPosted() throws Exception {
        byte[] pdf = pdf(PDRectangle.LETTER, new PDRectangle(400, 300));
        AddItemsActivity add = addItems();
        button(add, R.string.gallery).performClick();
        pick(add, "lesson.pdf", "application/pdf", pdf);

        idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        WebCreativeToolsActivity canvas = next(add, WebCreativeToolsActivity.class);
        ArrayList<String> backgrounds = canvas.getIntent().getStringArrayListExtra("IMAGES_FOR_BACKGROUNDS_KEY");
        assertEquals(2, backgrounds.size());
        // Pages render 1024 pixels wide with height in proportion: Letter is 612 by 792 points, so
        // 1024*792/612 gives 1325 under integer division, and the 400 by 300 page gives 768.
        assertEquals(1024 * 792 / 612, BitmapFactory.decodeFile(backgrounds.get(0)).getHeight());
        assertEquals(1024 * 300 / 400, BitmapFactory.decodeFile(backgrounds.get(1)).getHeight());
        String page = addPicture(canvas);
        finishDrafting(canvas, pressDone(canvas, page).getString(page));
        Item item = tagAndFile(canvas);

        Item posted = backend.items(room).get(0);
        assertEquals(item.itemId, posted.itemId);
        // The posted item's linkOrPdf url holds the original PDF bytes, not the rendered pages.
        assertArrayEquals(pdf, stored(posted.linkOrPdf.url));
    }

    @Test
    public void aPictureAddedToTheCanvasIsUploaded() throws Exception {
        flags("react-creative-tools");
        AddItemsActivity add = addItems();
        button(add, R.string.add_items_drawing).performClick();
        WebCreativeToolsActivity canvas = next(add, WebCreativeToolsActivity.class);
        send(canvas, "requestInitialCanvasData", "{}");
        // The id send returns is used later to read this request's reply; the filters admit images
        // and video, and the page is marked as holding no video.
        String files = send(canvas, "requestFileUpload", "{\"currentPageHasVideo\":false,\"assetTypeFilters\":[\"image\",\"video\"]}");
        pick(canvas, "beans.png", "image/png", PICTURE);

        // The reply to the file request arrives only after the picked file is handled, so the test
        // idles until one exists.
        idleUntil(() -> reply(canvas, files) != null);
        JSONArray assets = new JSONObject(reply(canvas, files)).getJSONArray("assets");
        assertEquals(1, assets.length());
        // The asset URL from the reply is the key into pressDone's result, and the stored bytes it
        // names equal the picture.
        JSONObject uploaded = pressDone(canvas, assets.getJSONObject(0).getString("assetUrl"));
        assertArrayEquals(PICTURE, stored(uploaded.getString(assets.getJSONObject(0).getString("assetUrl"))));
    }

    @Test
    public void aPickedFileOfAnotherTypeIsRefused() throws Exception {
        AddItemsActivity add = addItems();
        button(add, R.string.gallery).performClick();
        // A text file is refused with the unsupported-file-type alert rather than opening the
        // canvas.
        pick(add, "notes.txt", "text/plain", PICTURE);

        assertNotNull(inDialog(add.getString(R.string.dialog_activity_title_add_item_unsupported_file_type)));
    }
}
