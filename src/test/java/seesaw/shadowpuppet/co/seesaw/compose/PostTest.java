/*
 * Tests posting from the add menu as a teacher and as a student. A teacher's flow goes from the
 * add menu to an editor, camera or dialog, then to the composer or canvas. answer passes each
 * finished activity's result back to add, and tagAndFile completes tagging and filing. A student's
 * composer posts at done and starts nothing further. Checks read the first item the backend stores
 * for room. The camera test sets the camera feature, the permission, a camera entry and the
 * picture to return before it opens the camera screen.
 */
package seesaw.shadowpuppet.co.seesaw.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposePhotoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;

/** Posting from the add menu: a note, and a photo taken with the camera, tagged and filed by a teacher. */
public class PostTest extends ComposeTest {

    @Test
    public void aNoteTaggedWithTwoStudentsIsPosted() throws Exception {
        AddItemsActivity add = addItems();
        button(add, R.string.add_items_note).performClick();

        NoteEditActivity note = next(add, NoteEditActivity.class);
        ((EditText) note.findViewById(R.id.edit_text)).setText("We planted beans");
        // done ends the note editor, and answer returns its result to add, which then starts the
        // composer taken on the next line.
        done(note);
        answer(add, note);

        ComposeItemActivity compose = next(add, ComposeItemActivity.class);
        done(compose);
        Item item = tagAndFile(compose);
        answer(add, compose);

        // The item returned to add through UPDATED_ITEM_KEY is the one tagAndFile produced.
        assertEquals(item.itemId, ((Item) shadowOf(add).getResultIntent().getSerializableExtra(Constants.UPDATED_ITEM_KEY)).itemId);
        Item posted = backend.items(room).get(0);
        assertEquals("note", posted.type);
        assertEquals("We planted beans", posted.text);
        // The tags hold exactly sam and ana, compared by id in that order.
        assertEquals(ids(Arrays.asList(sam, ana)), ids(posted.peopleTags.objects));
    }

    @Test
    public void aPhotoTaggedWithTwoStudentsIsPosted() throws Exception {
        // Declares the camera feature, grants CAMERA, registers camera 0 and sets a JPEG for the
        // shutter, all before the photo button is pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 40 by 30 RGB image encoded with ImageIO, so the bytes are a readable JPEG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        CameraDevice.picture = jpeg.toByteArray();
        AddItemsActivity add = addItems();
        button(add, R.string.add_items_photo).performClick();

        ComposePhotoCameraActivity camera = next(add, ComposePhotoCameraActivity.class);
        CameraPreview preview = camera.findViewById(R.id.camera_preview);
        // Gives the preview a texture and calls its listener directly with a 640 by 480 size, so
        // the surface is available before the shutter is clicked.
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        camera.findViewById(R.id.shutter_button_1).performClick();
        // Waits for the camera activity to finish before answer hands its result to add.
        idleUntil(camera::isFinishing);
        answer(add, camera);
        WebCreativeToolsActivity canvas = next(add, WebCreativeToolsActivity.class);
        // The photo reaches the canvas as canvasVideoData's assetUrl, not as a background image as
        // in the shared-image case.
        String photo = new JSONObject(reply(canvas, send(canvas, "requestInitialCanvasData", "{}"))).getJSONObject("canvasVideoData").getString("assetUrl");
        String page = addPicture(canvas);
        JSONObject uploaded = pressDone(canvas, photo, page);
        finishDrafting(canvas, uploaded.getString(page));
        tagAndFile(canvas);
        answer(add, canvas);

        Item posted = backend.items(room).get(0);
        assertEquals(ids(Arrays.asList(sam, ana)), ids(posted.peopleTags.objects));
        assertEquals(1, posted.collectionPages.size());
        // Only a non-empty stored photo is checked, not its exact bytes.
        assertTrue(stored(uploaded.getString(photo)).length > 0);
    }

    /** The link on the clipboard, snapshot by the backend, posted with no caption. */
    @Test
    public void aLinkFromTheClipboardIsPosted() throws Exception {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("note", "look at https://example.org/beans today"));
        AddItemsActivity add = addItems();
        button(add, R.string.add_items_link).performClick();
        // OK in the dialog the link button shows; the composer starts afterwards, so the test
        // waits for it.
        inDialog(add.getString(R.string.ok)).performClick();
        idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);

        ComposeItemActivity compose = next(add, ComposeItemActivity.class);
        done(compose);
        tagAndFile(compose);
        answer(add, compose);

        Item posted = backend.items(room).get(0);
        assertEquals("link", posted.type);
        assertEquals("https://example.org/beans", posted.linkOrPdf.url);
        // Posted with an empty caption, and the backend's snapshot is stored under the original
        // image url.
        assertEquals("", posted.text);
        assertTrue(stored(posted.imageUrls.get("original")).length > 0);
    }

    /** A student's note, written and done from the add menu; its composer once it has finished. */
    private ComposeItemActivity postAStudentsNote() throws Exception {
        AddItemsActivity add = addItems();
        button(add, R.string.add_items_note).performClick();
        NoteEditActivity note = next(add, NoteEditActivity.class);
        ((EditText) note.findViewById(R.id.edit_text)).setText("My beans grew");
        done(note);
        answer(add, note);
        ComposeItemActivity compose = next(add, ComposeItemActivity.class);
        done(compose);
        // A student's composer finishes by itself after done, so the helper waits for that and
        // returns it for callers to check that nothing else was started.
        idleUntil(compose::isFinishing);
        return compose;
    }

    /** A student's post goes up as soon as it is done: no tagging, no folders, and it waits for approval. */
    @Test
    public void aStudentsNoteGoesStraightUp() throws Exception {
        // signIn happens before the helper, so the note is written and posted as sam.
        signIn(sam, Session.SessionType.STUDENT);
        ComposeItemActivity compose = postAStudentsNote();

        Item posted = backend.items(room).get(0);
        assertEquals(sam.personId, posted.authorId);
        // A student's post stays unapproved, waiting for approval.
        assertFalse(posted.isApproved());
        // No activity follows the composer, so there is no tagging or filing step.
        assertNull(shadowOf(compose).getNextStartedActivity());
    }

    /** A student signed in with their own code posts as themself: no classmates to tag. */
    @Test
    public void aStudentWithTheirOwnCodeIsNotAskedToTag() throws Exception {
        // Switches room to single-student sign-in and logs in through the class-code path with a
        // token for sam, instead of signIn.
        room.signInMode = MCClass.getSignInModeServerString(MCClass.SignInMode.SINGLE_STUDENT);
        JoinClassResponse code = new JoinClassResponse();
        code.classObject = room;
        code.classToken = backend.signIn(sam);
        Session.getInstance().loginWithClassCodeResponse(code, backend.account(sam));
        ComposeItemActivity compose = postAStudentsNote();

        assertNull(shadowOf(compose).getNextStartedActivity());
        assertEquals(sam.personId, backend.items(room).get(0).authorId);
    }

    @Test
    public void anEmptyNoteIsRefused() {
        AddItemsActivity add = addItems();
        button(add, R.string.add_items_note).performClick();
        NoteEditActivity note = next(add, NoteEditActivity.class);
        ((EditText) note.findViewById(R.id.edit_text)).setText("  ");
        done(note);

        assertNotNull(inDialog("Empty Note"));
        assertFalse(note.isFinishing());
    }
}
