/*
 * Walks each sign-in flow by building one activity at a time from the intent the previous screen
 * started, since nothing here starts activities by itself. Results a screen would return to its
 * caller are handed over by receiveResult. With the bts-student-login-flow-v-2 flag unset, the
 * teacher button leads to TeacherLoginOptionsActivity. With it set, the teacher button leads to
 * TeacherSignInActivity and the student button to the code screen. The click, type, texts,
 * dialogTexts and googlePicker helpers come from WelcomeActivityTest.
 */
package seesaw.shadowpuppet.co.seesaw.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.login.WelcomeActivityTest.click;
import static seesaw.shadowpuppet.co.seesaw.login.WelcomeActivityTest.dialogTexts;
import static seesaw.shadowpuppet.co.seesaw.login.WelcomeActivityTest.googlePicker;
import static seesaw.shadowpuppet.co.seesaw.login.WelcomeActivityTest.texts;
import static seesaw.shadowpuppet.co.seesaw.login.WelcomeActivityTest.type;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CleverLoginActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateTeacherAccountInfoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.PrivacyPromisesDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginQROrTextCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The classroom build's sign-in: the teacher and student buttons of the welcome screen, and the
 * screens they lead to (email, Google, Clever, codes, teacher sign-up).
 */
public class TeacherAndStudentSignInTest extends LegacyAppTest {

    /** Taps the welcome screen's button and waits for the screen it starts once the flags are in. */
    private static ShadowActivity.IntentForResult tap(WelcomeActivity welcome, int buttonId) throws InterruptedException {
        // The screen is not always started at once, so the test idles until a started-for-result
        // intent appears.
        welcome.findViewById(buttonId).performClick();
        idleUntil(() -> shadowOf(welcome).peekNextStartedActivityForResult() != null);
        // Unlike the peek above, this takes the intent off the queue, so a later check sees only
        // newer starts.
        return shadowOf(welcome).getNextStartedActivityForResult();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Fails with the class names when the flow has gone to another screen than expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup takes the built screen through create, start and resume, so its views and
        // listeners are live.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The welcome screen, back in front once the sign-in screens closed, opens the class home. */
    private static void assertWelcomeOpensTheClassHome(ActivityController<WelcomeActivity> welcome) {
        // Coming back to the front is when the welcome screen checks the session; once signed in,
        // it starts the class home.
        welcome.pause().resume();
        assertEquals(ClassMainActivity.class.getName(), shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void teacherPicksEmailSignInOnceTheFlagsAreInAndLandsOnTheClassHome() throws InterruptedException {
        Person teacher = backend.addTeacher("Ada", "Teacher", "ada@example.com", "secret");
        backend.addClass("Room 4", teacher);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();

        // tapped before the background fetch answered: the flags are fetched, then the older flow opens
        TeacherLoginOptionsActivity options = start(TeacherLoginOptionsActivity.class, tap(welcome.get(), R.id.teacher_button).intent);
        click(options.getWindow().getDecorView(), options.getString(R.string.teacher_login_email));
        ShadowActivity.IntentForResult email = shadowOf(options).getNextStartedActivityForResult();
        // The email screen is told it signs in a teacher through the ROLE extra.
        assertEquals("teacher", email.intent.getStringExtra("ROLE"));
        AccountSignInActivity signIn = start(AccountSignInActivity.class, email.intent);

        type(signIn, "ada@example.com", "secret");
        idleUntil(signIn::isFinishing);
        assertTrue(Session.getInstance().isTeacherSession());
        // Hands the sign-in result back as the system would; on RESULT_OK the options screen
        // finishes.
        shadowOf(options).receiveResult(email.intent, Activity.RESULT_OK, null);
        assertTrue(options.isFinishing());
        assertWelcomeOpensTheClassHome(welcome);
    }

    @Test
    public void studentTypesTheirCodeAgainAfterAWrongOneAndLandsOnTheClassHome() throws InterruptedException {
        Person teacher = backend.addTeacher("Ada", "Teacher", "ada@example.com", "secret");
        MCClass c = backend.addClass("Room 4", teacher);
        // students of this class sign in with their own codes
        c.signInMode = MCClass.getSignInModeServerString(MCClass.SignInMode.SINGLE_STUDENT);
        Person student = backend.addStudent(c, "Sam", "Student");
        // With the flag set, the student button leads to the code screen.
        backend.setFeatureFlag("bts-student-login-flow-v-2", true);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // the device's camera, which the code scanner needs
        shadowOf(welcome.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        StudentLoginQROrTextCodeActivity codes = start(StudentLoginQROrTextCodeActivity.class, tap(welcome.get(), R.id.student_button).intent);
        EditText code = codes.findViewById(R.id.student_login_text_code);

        // A code the backend does not know must bring up the exact error dialog.
        code.setText("NOT-A-CODE");
        click(codes.getWindow().getDecorView(), codes.getString(R.string.account_sign_in_button));
        idleUntil(() -> dialogTexts().contains("No such code: it is not a class's or a student's sign-in code."));
        // The dialog is dismissed before the second try.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), codes.getString(R.string.ok));

        // The backend's own sign-in code for this student.
        code.setText(backend.signInCode(student.personId));
        click(codes.getWindow().getDecorView(), codes.getString(R.string.account_sign_in_button));
        idleUntil(codes::isFinishing);
        // A student code signs in a classroom session under the student's own person id.
        assertTrue(Session.getInstance().isClassroomSession());
        assertEquals(student.personId, Session.getInstance().getPersonId());
        assertWelcomeOpensTheClassHome(welcome);
    }

    @Test
    public void teacherWithoutAClassIsToldAndStaysSignedOut() throws InterruptedException {
        backend.addTeacher("Ada", "Teacher", "ada@example.com", "secret");
        // With the flag set, the teacher button opens TeacherSignInActivity instead of the options
        // screen.
        backend.setFeatureFlag("bts-student-login-flow-v-2", true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TeacherSignInActivity signIn = start(TeacherSignInActivity.class, tap(welcome, R.id.teacher_button).intent);

        type(signIn, "ada@example.com", "secret");
        // A teacher with no class is told so by a dialog; the screen stays open and no session is
        // kept.
        idleUntil(() -> dialogTexts().contains(signIn.getString(R.string.sign_in_no_classes_teacher_message)));
        assertFalse(signIn.isFinishing());
        assertFalse(Session.getInstance().hasValidSession());
    }

    @Test
    public void teacherSignsInWithGoogleOnceThePrivacyPromisesAreAccepted() throws InterruptedException {
        // No password: this teacher can sign in only through the linked Google token.
        Person teacher = backend.addTeacher("Ada", "Teacher", "ada@example.com", null);
        backend.addClass("Room 4", teacher);
        backend.linkGoogleAccount("google-id-token", teacher);
        // The backend requires these promises, so a privacy dialog comes before any session.
        backend.requireDataProtections(teacher, "We never sell your data.");
        TeacherLoginOptionsActivity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class).setup().get();

        click(options.getWindow().getDecorView(), options.getString(R.string.welcome_sign_in_with_google));
        googlePicker(options, "google-id-token");
        idleUntil(() -> shadowOf(options).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult promises = shadowOf(options).getNextStartedActivityForResult();
        PrivacyPromisesDialogActivity dialog = start(PrivacyPromisesDialogActivity.class, promises.intent);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("We never sell your data."));
        // Until the promises are accepted, the teacher is not signed in.
        assertFalse(Session.getInstance().hasValidSession());

        dialog.findViewById(R.id.privacy_promises_accept).performClick();
        // The dialog's result code and intent are passed back to the options screen, which then
        // completes the sign-in.
        shadowOf(options).receiveResult(promises.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idleUntil(options::isFinishing);
        assertEquals(teacher.personId, Session.getInstance().getPersonId());
    }

    @Test
    public void teacherSignsInWithClever() throws InterruptedException {
        Person teacher = backend.addTeacher("Ada", "Teacher", "ada@example.com", null);
        backend.addClass("Room 4", teacher);
        backend.linkCleverAccount("clever-token", teacher);
        TeacherLoginOptionsActivity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class).setup().get();
        click(options.getWindow().getDecorView(), options.getString(R.string.teacher_login_clever));
        CleverLoginActivity clever = start(CleverLoginActivity.class, shadowOf(options).getNextStartedActivity());

        // Clever's page, as the test plays it, redirects back to the app with the access token
        WebView page = clever.findViewById(R.id.clever_web_view);
        // The access token travels in the URL fragment, in the form of an OAuth implicit-grant
        // redirect.
        Uri redirect = Uri.parse("seesaw-clever://oauth#access_token=clever-token&token_type=bearer");
        // A dynamic proxy implements WebResourceRequest: getUrl returns the redirect and every
        // other method returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? redirect : null);
        // true means the page's client handles the redirect itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request));
        idleUntil(clever::isFinishing);
        assertTrue(Session.getInstance().isTeacherSession());
        // After signing in, the sign-in screen returns to the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(clever).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void teacherSignsUpAndTheWelcomeScreenOpensTheNewClass() throws InterruptedException {
        TeacherLoginOptionsActivity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class).setup().get();
        click(options.getWindow().getDecorView(), options.getString(R.string.teacher_login_sign_up));
        CreateTeacherAccountInfoActivity form = start(CreateTeacherAccountInfoActivity.class, shadowOf(options).getNextStartedActivityForResult().intent);
        ((EditText) form.findViewById(R.id.create_account_first_name)).setText("Ada");
        ((EditText) form.findViewById(R.id.create_account_last_name)).setText("Teacher");
        ((EditText) form.findViewById(R.id.create_account_email)).setText("ada@example.com");
        ((EditText) form.findViewById(R.id.create_account_password)).setText("secret");

        form.findViewById(R.id.create_account_button).performClick();
        // Submitting the form first asks for the privacy promises, as a screen started for a
        // result.
        ShadowActivity.IntentForResult promises = shadowOf(form).getNextStartedActivityForResult();
        PrivacyPromisesDialogActivity dialog = start(PrivacyPromisesDialogActivity.class, promises.intent);
        dialog.findViewById(R.id.privacy_promises_accept).performClick();
        // Passing the accept result back lets the form create the account.
        shadowOf(form).receiveResult(promises.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        idleUntil(form::isFinishing);
        assertTrue(Session.getInstance().isTeacherSession());
        Intent welcome = shadowOf(form).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The welcome screen is told that both the account and its class are new.
        assertTrue(welcome.getBooleanExtra("IS_NEW_ACCOUNT", false) && welcome.getBooleanExtra("IS_NEW_CLASS", false));
    }
}
