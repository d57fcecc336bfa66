/*
 * Base of the class-settings tests. Before each test it seeds a teacher and a class named Room 4
 * on the backend. signInTeacher logs that teacher in through NetworkAdaptor, stores the session,
 * then waits until the dashboard refresh has merged. dialogText and confirmDialog read or press
 * the latest dialog, whether it uses the app's own layout with btn_p or is a platform AlertDialog.
 */
package seesaw.shadowpuppet.co.seesaw.classSettings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher of one class signs in with email and password, and the class home loads their dashboard. */
public abstract class TeacherTest extends LegacyAppTest {
    /**
     * Seeded again before each test; tests add co-teachers, students, items and tags to room
     * before signing in.
     */
    protected Person teacher;
    protected MCClass room;

    @Before
    public void seedClass() {
        teacher = backend.addTeacher("Ada", "Teacher", "ada@example.com", "secret");
        room = backend.addClass("Room 4", teacher);
    }

    /**
     * Uses the password the seed gave the teacher. It waits until the dashboard merge ends, so the
     * session's class is loaded before any screen opens; a failure in the login or the refresh
     * throws AssertionError.
     */
    protected void signInTeacher() throws InterruptedException {
        AtomicReference<AccountLoginResponse> reply = new AtomicReference<>();
        NetworkAdaptor.logIn(teacher.email, "secret", "teacher", new NetworkAdaptor.APICallback<AccountLoginResponse>() {
            @Override
            public void success(AccountLoginResponse response) {
                reply.set(response);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                throw new AssertionError(error.getErrorMessage());
            }
        });
        idleUntil(() -> reply.get() != null);
        Session.getInstance().login(reply.get().person, reply.get().userToken, Session.SessionType.TEACHER);
        AtomicBoolean merged = new AtomicBoolean();
        Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void sessionWillMergeDashboardInfo() {
            }

            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                throw new AssertionError(error.getErrorMessage());
            }

            @Override
            public void sessionDidMergeDashboardInfo() {
                merged.set(true);
            }
        });
        idleUntil(merged::get);
    }

    /** The title and message of the dialog shown last: the app's material dialog or a platform alert. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app's dialog is recognised by its btn_p view; any other dialog is cast to
        // AlertDialog, so another dialog type fails with ClassCastException.
        if (dialog.findViewById(R.id.btn_p) != null) {
            return text(dialog, R.id.title) + "\n" + text(dialog, R.id.message);
        }
        return shadowOf((AlertDialog) dialog).getTitle() + "\n" + shadowOf((AlertDialog) dialog).getMessage();
    }

    /** A loading dialog has neither title nor message. */
    private static CharSequence text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A missing title or message reads as empty, so the result still holds the newline between
        // them.
        return view == null ? "" : view.getText();
    }

    /** Presses the shown dialog's positive button. */
    protected static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was already dismissed, so a stale dialog is never pressed.
        assertTrue(dialog.isShowing());
        if (dialog.findViewById(R.id.btn_p) != null) {
            dialog.findViewById(R.id.btn_p).performClick();
        } else {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // a platform alert hands the click to its listener through the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }
}
