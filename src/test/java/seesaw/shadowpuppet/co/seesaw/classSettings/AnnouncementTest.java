/*
 * Robolectric tests of CreateAnnouncementActivity against the backend that LegacyAppTest starts,
 * with a teacher signed in. They cover choosing the audience, the checks made before sending, the
 * attachment's life, and what the backend records. Each test opens the screen through open, fills
 * its views and dialogs, and presses the toolbar check with done. It then waits with idleUntil for
 * the screen to finish or a dialog to show, since replies come on other threads. exists asks the
 * backend through NetworkAdaptor whether an item is still there, and attach plays AddItemsActivity
 * returning an item.
 */
package seesaw.shadowpuppet.co.seesaw.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.CreateAnnouncementActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentAccessInfoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class AnnouncementTest extends TeacherTest {

    /**
     * Signs the teacher in first; a null audience leaves out the type extra, and the screen then
     * asks who receives it.
     */
    private ActivityController<CreateAnnouncementActivity> open(CreateAnnouncementActivity.AnnouncementData audience) throws InterruptedException {
        signInTeacher();
        Intent intent = new Intent();
        if (audience != null) {
            intent.putExtra(CreateAnnouncementActivity.INTENT_CREATE_ANNOUNCEMENT_TYPE, audience);
        }
        // setup takes the screen through create, start and resume; the controller is returned so
        // tests can recreate or destroy it.
        return Robolectric.buildActivity(CreateAnnouncementActivity.class, intent).setup();
    }

    @Test
    public void announcementIsSentToTheStudents() throws InterruptedException {
        // One student, so both the audience label and the send confirmation count 1.
        backend.addStudent(room, "Sam", "Student");
        Activity screen = open(null).get();
        TextView audience = screen.findViewById(R.id.create_announcement_type_textview);
        assertEquals("Choose who receives it", audience.getText().toString());

        screen.findViewById(R.id.create_announcement_header_container).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(1);
        confirmDialog();
        assertEquals("All students (1)", audience.getText().toString());
        ((EditText) screen.findViewById(R.id.create_announcement_text_box)).setText("Field trip tomorrow");
        done(screen);
        // Sending asks first, naming how many students will get it.
        assertTrue(dialogText().startsWith("Send this announcement to 1 student?"));
        confirmDialog();

        // The send reply arrives on another thread; the screen finishes after it, with RESULT_OK.
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, String> sent = backend.records("announcement").get(0);
        assertEquals("Field trip tomorrow", sent.get("content"));
        assertEquals("class", sent.get("type"));
        // With nothing attached the record has no item id.
        assertNull(sent.get("item_id"));
    }

    @Test
    public void emptyAnnouncementOrEmptyClassIsNotSent() throws InterruptedException {
        // The class type is given up front, and this class has no students.
        Activity screen = open(CreateAnnouncementActivity.AnnouncementData.CLASS_ANNOUNCEMENT).get();

        done(screen);
        // With both empty text and no students, the empty text is reported first.
        assertTrue(dialogText().contains("Please write a message before sending."));

        ((EditText) screen.findViewById(R.id.create_announcement_text_box)).setText("Hello");
        // Moves the main looper's clock on one second, running work posted with a delay, before
        // pressing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        done(screen);
        assertTrue(dialogText().contains("This class has no students yet."));
        // Neither refusal reached the backend.
        assertTrue(backend.records("announcement").isEmpty());
    }

    @Test
    public void familiesNeedFamilyAccessThenAFamily() throws InterruptedException {
        backend.addStudent(room, "Sam", "Student");
        Activity screen = open(CreateAnnouncementActivity.AnnouncementData.FAMILY_ANNOUNCEMENT).get();
        ((EditText) screen.findViewById(R.id.create_announcement_text_box)).setText("Hello families");

        done(screen);
        // Without family access the screen starts ParentAccessInfoActivity for a result instead of
        // sending.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ParentAccessInfoActivity.class.getName(), started.getComponent().getClassName());

        // The info screen is built from the very intent the announcement screen started.
        Activity info = Robolectric.buildActivity(ParentAccessInfoActivity.class, started).setup().get();
        info.findViewById(R.id.enable_family_access_button).performClick();
        // Turning family access on goes to the backend; the info screen finishes after the reply.
        idleUntil(info::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        done(screen);
        // With access on, the next press stops because no family is connected to the class.
        assertTrue(dialogText().contains("No families are connected to this class yet."));
        assertTrue(backend.records("announcement").isEmpty());
    }

    @Test
    public void attachmentGoesWithTheAnnouncementAndOutlivesARotation() throws InterruptedException {
        backend.addStudent(room, "Sam", "Student");
        Item note = backend.addItem(room, teacher, "Permission slip");
        ActivityController<CreateAnnouncementActivity> controller = open(CreateAnnouncementActivity.AnnouncementData.CLASS_ANNOUNCEMENT);

        attach(controller.get(), note);
        // Once an item is attached, the add button is hidden.
        assertEquals(View.GONE, controller.get().findViewById(R.id.announcement_add_attachment_btn).getVisibility());
        // recreate rebuilds the activity as a rotation would; the attachment and the hidden button
        // must both survive it.
        Activity screen = controller.recreate().get();
        assertEquals(View.GONE, screen.findViewById(R.id.announcement_add_attachment_btn).getVisibility());
        assertEquals("Permission slip", ((TextView) screen.findViewById(R.id.attachment_title_text_view)).getText().toString());
        done(screen);
        confirmDialog();

        idleUntil(screen::isFinishing);
        // The announcement carries the attached item's id, and the item still exists after
        // sending.
        assertEquals(note.itemId, backend.records("announcement").get(0).get("item_id"));
        assertTrue(exists(note));
    }

    @Test
    public void refusedAnnouncementCanBeSentAgain() throws InterruptedException {
        backend.addStudent(room, "Sam", "Student");
        Item note = backend.addItem(room, teacher, "Permission slip");
        Activity screen = open(CreateAnnouncementActivity.AnnouncementData.CLASS_ANNOUNCEMENT).get();
        ((EditText) screen.findViewById(R.id.create_announcement_text_box)).setText("Bring this back");
        attach(screen, note);
        // the post went away meanwhile, on another device
        ItemUtils.deleteItem(note.itemId);
        // The delete has no callback to wait on, so exists is polled for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && exists(note); i++) {
            Thread.sleep(20);
        }

        done(screen);
        confirmDialog();
        // The backend refuses the send because the item is gone, and the screen stays open with
        // the error.
        idleUntil(() -> dialogText().contains("No such post."));
        assertFalse(screen.isFinishing());

        // Removing the attachment, once confirmed, lets the same text go out on its own.
        screen.findViewById(R.id.attachment_remove_button).performClick();
        confirmDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        done(screen);
        confirmDialog();
        idleUntil(screen::isFinishing);
        assertEquals("Bring this back", backend.records("announcement").get(0).get("content"));
    }

    @Test
    public void removedOrAbandonedAttachmentIsDeleted() throws InterruptedException {
        backend.addStudent(room, "Sam", "Student");
        Item removed = backend.addItem(room, teacher, "Old slip");
        Item abandoned = backend.addItem(room, teacher, "Map");
        ActivityController<CreateAnnouncementActivity> controller = open(CreateAnnouncementActivity.AnnouncementData.CLASS_ANNOUNCEMENT);
        Activity screen = controller.get();

        attach(screen, removed);
        screen.findViewById(R.id.attachment_remove_button).performClick();
        confirmDialog();
        // Removing brings the add button back and hides the thumbnail.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.announcement_add_attachment_btn).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.attachment_thumbnail).getVisibility());
        attach(screen, abandoned);
        // the screen is dismissed
        screen.finish();
        // Takes the screen through pause, stop and destroy; the test then expects both items
        // deleted, the removed one and the one still attached.
        controller.pause().stop().destroy();

        // the deletes carry no callback: ask until they have arrived
        for (int i = 0; i < 100 && (exists(removed) || exists(abandoned)); i++) {
            // At most 100 × 20 ms = 2 s.
            Thread.sleep(20);
        }
        assertFalse(exists(removed));
        assertFalse(exists(abandoned));
    }

    /** Whether the backend still has the item, as the app asks for it. */
    private static boolean exists(Item item) throws InterruptedException {
        // Stays null until a callback runs, which is what idleUntil waits for.
        AtomicReference<Boolean> found = new AtomicReference<>();
        NetworkAdaptor.getItem(item.itemId,
                new NetworkAdaptor.APICallback<ItemResponse>() {
                    @Override
                    public void success(ItemResponse response) {
                        // Any successful fetch means the item is there.
                        found.set(true);
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        // Any error, not only a missing item, counts as absent.
                        found.set(false);
                    }
                });
        idleUntil(() -> found.get() != null);
        return found.get();
    }

    /** The add menu returns the item made as the attachment. */
    private static void attach(Activity screen, Item item) {
        // The add button must start AddItemsActivity for a result; the test answers as that screen
        // would, with the item under UPDATED_ITEM_KEY.
        screen.findViewById(R.id.announcement_add_attachment_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AddItemsActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(Constants.UPDATED_ITEM_KEY, item));
    }
}
