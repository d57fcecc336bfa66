package seesaw.shadowpuppet.co.seesaw.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountChooseChildActivity;
import seesaw.shadowpuppet.co.seesaw.inbox.PushHosts;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Family tests: a class with two students, a device with a camera the app may use (a test hands
 * the scanned text to the scanner), push tokens from the Firebase stand-in; screens are followed
 * as they start each other and pressed by what they show.
 */
@Config(shadows = PushHosts.InstanceId.class)
public abstract class FamilyAppTest extends LegacyAppTest {
    protected MCClass mClass;
    protected Person mAda;
    protected Person mBob;

    @Before
    public void seedClassAndCamera() {
        PushHosts.reset("push-token-of-this-device");

        Person teacher = backend.addTeacher("Tess", "Teacher", "tess@example.com", "secret");
        mClass = backend.addClass("Room 4", teacher);
        mAda = backend.addStudent(mClass, "Ada", "Lovelace");
        mBob = backend.addStudent(mClass, "Bob", "Babbage");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The screen the activity started last, set up as Android would. */
    protected static <T extends Activity> T start(Class<T> screen, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Scans the class's code and, on the chooser it opens, asks for Bob, the class's second student. */
    protected CreateParentAccountChooseChildActivity requestBobByTheClassCode(CreateParentAccountBarcodeScannerActivity scanner) throws InterruptedException {
        scanner.onQRCodeRead(backend.qrCode(mClass.classId), null);
        idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        CreateParentAccountChooseChildActivity chooser = start(CreateParentAccountChooseChildActivity.class, scanner);
        ListView children = chooser.findViewById(R.id.create_account_choose_child_list_view);
        idleUntil(() -> shows(children, "Bob Babbage"));
        children.performItemClick(children.getChildAt(1), 1, children.getItemIdAtPosition(1));
        clickInDialog("Request Access");
        return chooser;
    }

    /** Waits for a dialog that shows the text, and presses it. */
    protected static void clickInDialog(String text) throws InterruptedException {
        idleUntil(() -> dialogShowing(text));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    protected static boolean dialogShowing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    protected static void click(View root, String text) {
        assertTrue("no \"" + text + "\"", shows(root, text));
        find(root, text).performClick();
    }

    /** Whether the view shows the text once a frame has passed (lists lay out the rows they were given). */
    protected static boolean shows(View root, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return find(root, text) != null;
    }
}
