/*
 * Drives the teacher's class-settings screens under Robolectric: family access, folders,
 * co-teachers, pending parent requests, student sign-in mode, combining journals and deleting
 * folders. Each test starts from the teacher and class that TeacherTest seeds on the backend and
 * signs in. It then either builds a screen directly or reaches it through openLink, which sends a
 * view link to DeepLinkingActivity and builds whatever screen that router started. After each
 * action the test waits with idleUntil for a visible outcome, then checks the backend's room
 * object or records and, where it matters, the class held by the Session singleton.
 */
package seesaw.shadowpuppet.co.seesaw.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditFolderActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageParentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageTeachersActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentAccessInfoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.PendingParentApprovalActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.StudentSignInModeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateParentResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.TagsController;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Inherits the seeded teacher and room, signInTeacher, dialogText and confirmDialog; tests change
 * that room object before signing in and read it back after a screen acts.
 */
public class ClassSettingsTest extends TeacherTest {

    /** The screen a link in a notification or an email opens, as the app starts it. */
    private <T extends Activity> T openLink(Class<T> screen, String path) {
        // Only the path picks the screen, and the class id at its end may differ from the class
        // open in the session, which one test relies on.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:7998/" + path));
        Activity router = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();
        // The router only records the screen it asks for; if it started nothing this is null and
        // the next line throws.
        Intent started = shadowOf(router).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The target is built from the router's own intent, so it gets the same extras the app
        // would pass.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * Waits until the adapter exists and reports exactly the given count, then populateItems lays
     * rows out so findItemContainingText and getChildAt can reach them; a list that settles at any
     * other count keeps the wait from ending.
     */
    private static ListView waitForRows(Activity activity, int listId, int rows) throws InterruptedException {
        ListView list = activity.findViewById(listId);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void familyAccessIsTurnedOn() throws InterruptedException {
        signInTeacher();
        Activity screen = Robolectric.buildActivity(ParentAccessInfoActivity.class).setup().get();

        screen.findViewById(R.id.enable_family_access_button).performClick();

        // Turning access on finishes the info screen with RESULT_OK, and the flag is checked on
        // both the backend's room and the session's class.
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(room.enableParentAccess);
        assertTrue(Session.getInstance().getClassObject().enableParentAccess);
    }

    @Test
    public void familiesScreenFromTheLinkTurnsFamilyAccessOnAndOff() throws InterruptedException {
        // One pending parent request is made before sign-in so the families screen has a count to
        // show.
        parentAsksFor(backend.addStudent(room, "Sam", "Student"));
        signInTeacher();
        ManageParentsActivity screen = openLink(ManageParentsActivity.class, "app_redirect/teacher_settings/manage_parents/" + room.classId);
        CheckBox access = screen.findViewById(R.id.family_access_toggle);
        TextView pending = screen.findViewById(R.id.pending_parents_label);
        idleUntil(() -> pending.getVisibility() == View.VISIBLE);
        assertEquals("Waiting for approval: 1", pending.getText().toString());

        // The click goes to the container row, not the checkbox; a second click turns access off
        // again, and for that only the backend's flag is checked.
        screen.findViewById(R.id.family_access_container).performClick();
        idleUntil(access::isChecked);
        assertTrue(room.enableParentAccess);
        assertTrue(Session.getInstance().getClassObject().enableParentAccess);

        screen.findViewById(R.id.family_access_container).performClick();
        idleUntil(() -> !access.isChecked());
        assertFalse(room.enableParentAccess);
    }

    @Test
    public void folderIsMadeOnlyWithAName() throws InterruptedException {
        signInTeacher();
        Activity screen = Robolectric.buildActivity(EditFolderActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.folder_name_edit_text);

        // Pressing done with an empty name keeps the screen open and sets an error on the field.
        done(screen);
        assertEquals("Give the folder a name.", name.getError().toString());

        // The surrounding spaces do not appear in the toast, which names the folder as Science.
        name.setText(" Science ");
        // Advances the main looper's clock by one second so tasks posted with a delay after typing
        // run before done is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        done(screen);
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Science has been added to the class.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coTeacherIsInvitedFromTheLink() throws InterruptedException {
        signInTeacher();
        ManageTeachersActivity screen = openLink(ManageTeachersActivity.class, "app_redirect/teacher_settings/manage_co_teachers/" + room.classId);
        // The single row is the signed-in teacher, found by their email.
        ListView list = waitForRows(screen, R.id.manage_folders_list_view, 1);
        assertNotNull(shadowOf(list).findItemContainingText("ada@example.com"));

        screen.findViewById(R.id.invite_teacher_button).performClick();
        // The invite dialog's focused view is taken to be its email field.
        EditText email = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
        email.setText(" bob@example.com ");
        confirmDialog();

        idleUntil(() -> "Invitation Sent!".equals(ShadowToast.getTextOfLatestToast()));
        // The invite record holds the address trimmed of the spaces typed around it, and the
        // inviting teacher's person id.
        assertEquals("bob@example.com", backend.records("invite").get(0).get("email"));
        assertEquals(teacher.personId, backend.records("invite").get(0).get("person_id"));
    }

    @Test
    public void coTeachersOfAnotherClassLeaveTheOpenClassAsItIs() throws InterruptedException {
        MCClass other = backend.addClass("Room 9", teacher);
        signInTeacher();
        // Sign-in opens the seeded class, so the session starts on room.
        assertEquals(room.classId, Session.getInstance().getClassObject().classId);
        // The link names the other class, and afterwards both the session's class id and name must
        // still match room.
        ManageTeachersActivity screen = openLink(ManageTeachersActivity.class, "app_redirect/teacher_settings/manage_co_teachers/" + other.classId);
        waitForRows(screen, R.id.manage_folders_list_view, 1);

        assertEquals(room.classId, Session.getInstance().getClassObject().classId);
        assertEquals("Room 4", Session.getInstance().getClassObject().name);
    }

    @Test
    public void coTeacherIsRemoved() throws InterruptedException {
        Person bob = backend.addTeacher("Bob", "Helper", "bob@example.com", "secret");
        // Adding the co-teacher to room.teachers before sign-in makes the list show two rows.
        room.teachers.addObject(bob);
        signInTeacher();
        ManageTeachersActivity screen = openLink(ManageTeachersActivity.class, "app_redirect/teacher_settings/manage_co_teachers/" + room.classId);
        ListView list = waitForRows(screen, R.id.manage_folders_list_view, 2);

        shadowOf(list).findItemContainingText("bob@example.com").findViewById(R.id.remove_button).performClick();
        // The confirmation dialog names the co-teacher being removed.
        assertTrue(dialogText().contains("Bob Helper"));
        confirmDialog();

        // The list drops to one row once the backend has removed the co-teacher from room.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertNull(room.teachers.findObjectById(bob.personId));
        assertEquals("Teacher Removed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteIsRefusedPastTheCoTeacherLimitWithoutPlus() throws InterruptedException {
        // With two teachers already in the class, the invite button shows the limit message
        // instead of the email dialog, and no invite record is made.
        room.teachers.addObject(backend.addTeacher("Bob", "Helper", "bob@example.com", "secret"));
        signInTeacher();
        ManageTeachersActivity screen = openLink(ManageTeachersActivity.class, "app_redirect/teacher_settings/manage_co_teachers/" + room.classId);
        waitForRows(screen, R.id.manage_folders_list_view, 2);

        screen.findViewById(R.id.invite_teacher_button).performClick();

        // dialogText joins the title and the message with a newline.
        assertEquals("Co-teacher limit reached\nWithout Plus, a class has at most 2 teachers. Upgrade to Plus to invite more co-teachers.", dialogText());
        assertTrue(backend.records("invite").isEmpty());
    }

    /** A parent who scanned the class's code waits for the teacher. */
    private Person parentAsksFor(Person child) throws InterruptedException {
        AtomicReference<CreateParentResponse> reply = new AtomicReference<>();
        NetworkAdaptor.createParent("pat@example.com", "secret", "Pat", "Parent", room.classId, child.personId, backend.qrCode(room.classId), null,
                new NetworkAdaptor.APICallback<CreateParentResponse>() {
                    @Override
                    public void success(CreateParentResponse response) {
                        reply.set(response);
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        throw new AssertionError(error.getErrorMessage());
                    }
                });
        idleUntil(() -> reply.get() != null);
        assertTrue(reply.get().needApproval);
        return child;
    }

    /** The answer the first request's row shows, null while it waits. */
    private static String statusOf(ListView list) {
        // Reads only the first child view, so the request must be the list's top row; a hidden
        // label means it has no answer yet.
        TextView label = list.getChildAt(0).findViewById(R.id.status_label);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    @Test
    public void parentIsApprovedFromTheLink() throws InterruptedException {
        parentAsksFor(backend.addStudent(room, "Sam", "Student"));
        signInTeacher();
        PendingParentApprovalActivity screen = openLink(PendingParentApprovalActivity.class, "app_redirect/teacher_settings/unapproved_parents/" + room.classId);
        ListView list = waitForRows(screen, R.id.manage_folders_list_view, 1);
        // The row text joins the parent's and the student's full names.
        View row = shadowOf(list).findItemContainingText("Pat Parent asks to see Sam Student's journal");

        row.findViewById(R.id.approve_button).performClick();

        // Approval connects one family on the backend and clears the pending count in the
        // session's class.
        idleUntil(() -> room.numFamilesConnected == 1);
        idleUntil(() -> "Approved".equals(statusOf(list)));
        assertEquals(0, Session.getInstance().getClassObject().pendingParentsSignupCount);
    }

    @Test
    public void declinedParentIsNotConnected() throws InterruptedException {
        parentAsksFor(backend.addStudent(room, "Sam", "Student"));
        signInTeacher();
        PendingParentApprovalActivity screen = openLink(PendingParentApprovalActivity.class, "app_redirect/teacher_settings/unapproved_parents/" + room.classId);
        ListView list = waitForRows(screen, R.id.manage_folders_list_view, 1);

        list.getChildAt(0).findViewById(R.id.decline_button).performClick();
        // The decline confirmation names the student.
        assertTrue(dialogText().contains("Sam Student"));
        confirmDialog();

        idleUntil(() -> "Declined".equals(statusOf(list)));
        // Declining leaves the room with no connected family and no pending request.
        assertEquals(0, room.numFamilesConnected);
        assertEquals(0, room.pendingParentsSignupCount);
    }

    @Test
    public void studentsSignInWithTheirOwnCode() throws InterruptedException {
        signInTeacher();
        Activity screen = Robolectric.buildActivity(StudentSignInModeActivity.class).setup().get();
        CheckBox single = screen.findViewById(R.id.single_student_sign_in_toggle);
        // The class starts in classroom sign-in mode.
        assertTrue(((CheckBox) screen.findViewById(R.id.classroom_sign_in_toggle)).isChecked());

        // Choosing single-student mode asks for confirmation first, and confirming it switches the
        // backend mode and unchecks the classroom toggle.
        screen.findViewById(R.id.single_student_sign_in_container).performClick();
        confirmDialog();

        idleUntil(single::isChecked);
        assertEquals(MCClass.SignInMode.SINGLE_STUDENT, room.getSignInMode());
        assertFalse(((CheckBox) screen.findViewById(R.id.classroom_sign_in_toggle)).isChecked());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void twoJournalsAreCombined() throws InterruptedException {
        Person sam = backend.addStudent(room, "Sam", "Student");
        Person kim = backend.addStudent(room, "Kim", "Student");
        Item post = backend.addItem(room, sam, "My drawing");
        signInTeacher();
        Activity screen = Robolectric.buildActivity(ManageStudentsActivity.class).setup().get();
        // The two students added give two rows.
        ListView students = waitForRows(screen, R.id.students_list_view, 2);

        shadowOf(students).clickFirstItemContainingText("Sam Student");
        shadowOf(Looper.getMainLooper()).idle();
        ListView candidates = screen.findViewById(R.id.section_list_view);
        // The candidates list wraps its adapter with a header, so the count comes from the wrapped
        // adapter: one row, the other student.
        idleUntil(() -> candidates.getAdapter() != null && ((HeaderViewListAdapter) candidates.getAdapter()).getWrappedAdapter().getCount() == 1);
        shadowOf(candidates).populateItems();
        shadowOf(candidates).clickFirstItemContainingText("Kim Student");
        assertTrue(dialogText().contains("Combine Sam Student with Kim Student?"));
        confirmDialog();

        // Combining removes the first student from the room and makes the second student the
        // item's author, as the last check shows.
        idleUntil(() -> room.students.findObjectById(sam.personId) == null);
        idleUntil(() -> dialogText().contains("Success"));
        // Dismissing the success dialog starts the student list again.
        confirmDialog();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(ManageStudentsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(kim.personId, post.authorId);
    }

    @Test
    public void folderIsDeleted() throws InterruptedException {
        Tag math = backend.addTag(room, "Math");
        Item post = backend.addItem(room, teacher, "Fractions");
        post.tags.addObject(math);
        signInTeacher();
        Activity screen = Robolectric.buildActivity(EditFolderActivity.class).setup().get();
        // Collects each tag the deletion reports through its callback.
        List<Tag> deleted = new ArrayList<>();

        // Deletion is driven through TagsController instead of the screen's buttons; the screen
        // and the session's class are passed to it.
        TagsController.deleteTag(screen, Session.getInstance().getClassObject(), math, deleted::add);
        assertTrue(dialogText().contains("Math"));
        confirmDialog();

        idleUntil(() -> !deleted.isEmpty());
        assertEquals(math.tagId, deleted.get(0).tagId);
        // Deleting the folder also removes it from the item filed under it.
        assertTrue(post.tags.objects.isEmpty());
    }
}
