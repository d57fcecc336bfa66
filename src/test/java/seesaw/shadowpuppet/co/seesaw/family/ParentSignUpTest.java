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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountInfoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.PrivacyPromisesDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/** J03: a parent scans a code the teacher gave, confirms the child and creates an account. */
@Config(shadows = ShadowFirebaseInstanceId.class)
public class ParentSignUpTest extends LegacyAppTest {
    private MCClass mClass;
    private Person mChild;

    @Before
    public void seedClassAndCamera() {
        Person teacher = backend.addTeacher("Tess", "Teacher", "tess@example.com", "secret");
        mClass = backend.addClass("Room 4", teacher);
        mChild = backend.addStudent(mClass, "Ada", "Lovelace");
        backend.addStudent(mClass, "Bob", "Babbage");
        // the camera is a host: the device has one and the app may use it; tests hand the scanned text in
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanningTheChildsCodeCreatesTheAccountAndOpensTheFamilyHome() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_create_parent_account));
        CreateParentAccountBarcodeScannerActivity scanner = start(CreateParentAccountBarcodeScannerActivity.class, welcome);

        scanner.onQRCodeRead(backend.qrCode(mChild.personId), null);
        clickInDialog("Continue");
        CreateParentAccountInfoActivity info = start(CreateParentAccountInfoActivity.class, scanner);
        type(info, R.id.create_account_first_name, "Pat");
        type(info, R.id.create_account_last_name, "Parent");
        type(info, R.id.create_account_email, "pat@example.com");
        type(info, R.id.create_account_password, "pw");
        info.findViewById(R.id.create_account_button).performClick();
        PrivacyPromisesDialogActivity promises = start(PrivacyPromisesDialogActivity.class, info);
        promises.findViewById(R.id.privacy_promises_accept).performClick();
        shadowOf(info).receiveResult(promises.getIntent(), Activity.RESULT_OK, shadowOf(promises).getResultIntent());

        idleUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
        FamilyMainActivity home = start(FamilyMainActivity.class, start(WelcomeActivity.class, info));
        assertTrue(Session.getInstance().isParentSession());
        idleUntil(() -> !Session.getInstance().getPerson().getFamilyChildrenList().isEmpty());
        home.getTabViewPager().setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView children = home.findViewById(R.id.family_journals_list);
        children.measure(0, 0);
        children.layout(0, 0, 1000, 1000);
        assertEquals("Ada Lovelace", ((TextView) children.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    private static <T extends Activity> T start(Class<T> screen, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void clickInDialog(String text) throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\"", view);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
