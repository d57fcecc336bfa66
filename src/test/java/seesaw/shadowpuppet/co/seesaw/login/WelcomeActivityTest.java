/*
 * Drives WelcomeActivity under Robolectric against the backend to check the start screen and
 * parent sign-in: the choices shown without a session, email sign-in ending on the family home, a
 * wrong password's error dialog, a stored session skipping sign-in, the rooted-device warning, and
 * Google sign-in for a parent with no children. Each test seeds people through backend and builds
 * the activities from captured intents. It taps views found by their shown text, then idles until
 * the expected dialog, result or started activity appears. The static helpers texts, dialogTexts
 * and click walk view trees by text; type and googlePicker fill in the sign-in form and the Google
 * picker's result.
 */
package seesaw.shadowpuppet.co.seesaw.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The legacy app's start (WelcomeActivity) and a parent's sign-in, against the backend stand-in.
 * The first test is also the README's way to see the start: it prints what the first screen shows.
 */
public class WelcomeActivityTest extends LegacyAppTest {

    /** The parent build: R.string.mc_version, which tells the builds apart, answers "parent". */
    public static class ParentBuild extends SeesawApplication {
        /**
         * Built on the first getResources call and cached, so every later call returns the same
         * wrapper.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            if (mResources == null) {
                Resources base = super.getResources();
                // The anonymous subclass reuses the base assets, display metrics and
                // configuration, so lookups other than the one below behave as before.
                mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only mc_version is answered with "parent"; every other id falls through
                        // to the base resources.
                        return id == R.string.mc_version ? "parent" : super.getString(id);
                    }
                };
            }
            return mResources;
        }
    }

    /**
     * Classroom build with no session: the screen must show the teacher, family, Google and
     * student buttons and must not start another activity.
     */
    @Test
    public void startWithoutSessionShowsTheSignInChoices() throws InterruptedException {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        List<String> shown = texts(welcome.getWindow().getDecorView());
        System.out.println("WelcomeActivity (classroom build, no session) shows:");
        shown.forEach(text -> System.out.println("  " + text));
        assertTrue(shown.toString(), shown.containsAll(List.of("[I'm a Teacher]", "[Family Sign In]", "[Sign in with Google]")));
        // The student button's label has one non-space token on each side of its words, so it is
        // matched by pattern rather than by exact string.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches("\\[\\S+ I'm a Student \\S+]")));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // the flags are fetched in the background, so a sign-in tap needn't wait for them
        idleUntil(() -> FeatureFlagManager.getInstance().hasFeatureFlags());
    }

    /**
     * Runs with ParentBuild as the application, so mc_version reads "parent" throughout this test.
     */
    @Test
    @Config(application = ParentBuild.class)
    public void parentSignsInWithEmailAndLandsOnTheFamilyHome() throws InterruptedException {
        // The returned Person holds the personId the session must end up with.
        Person parent = backend.addParent("Pat", "Parent", "pat@example.com", "secret");
        // The controller is kept, not just the activity, so the welcome screen can be paused and
        // resumed later.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        AccountSignInActivity signIn = openParentSignIn(welcome.get());

        type(signIn, "pat@example.com", "secret");
        // The result code and session are only checked once the sign-in screen has finished
        // itself.
        idleUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(Session.getInstance().isParentSession());
        assertEquals(parent.personId, Session.getInstance().getPersonId());

        // back on the welcome screen, the new session opens the family home
        welcome.pause().resume();
        // getNextStartedActivity removes the intent it returns, so a second call would give the
        // next one or null.
        Intent home = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(FamilyMainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws InterruptedException {
        backend.addParent("Pat", "Parent", "pat@example.com", "secret");
        AccountSignInActivity signIn = openParentSignIn(Robolectric.buildActivity(WelcomeActivity.class).setup().get());

        type(signIn, "pat@example.com", "wrong");
        // The dialog text is matched word for word, and the wait lasts until that dialog is
        // showing.
        idleUntil(() -> dialogTexts().contains("The email or password is incorrect."));
        assertFalse(signIn.isFinishing());
        assertFalse(Session.getInstance().hasValidSession());
    }

    @Test
    public void storedSessionSkipsTheSignIn() {
        // The parent is signed in directly, without the UI, so only the session read back at start
        // is under test.
        signIn(backend.addParent("Pat", "Parent", "pat@example.com", "secret"), Session.SessionType.PARENT);
        // the app starts anew: the session is read back from what was stored
        Session.getInstance().setup((SeesawApplication) RuntimeEnvironment.getApplication());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(FamilyMainActivity.class.getName(), home.getComponent().getClassName());
        // The flag is tested by bit mask, since the intent may carry other flags as well.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void rootedDeviceIsWarnedBeforeTheHomeOpens() {
        // Adds test-keys to Build.TAGS through Robolectric's ShadowBuild; with it, the welcome
        // screen must show the jailbroken warning.
        ShadowBuild.setTags("release-keys,test-keys");
        signIn(backend.addParent("Pat", "Parent", "pat@example.com", "secret"), Session.SessionType.PARENT);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(welcome.getString(R.string.jailbroken_device_dialog_message)));
        // While the warning is up, the family home has not been started yet.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // Pressing OK on the warning is what lets the family home open.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), welcome.getString(R.string.ok));
        assertEquals(FamilyMainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(application = ParentBuild.class)
    public void parentWithoutChildrenSigningInWithGoogleIsOfferedToAddOne() throws InterruptedException {
        // The parent has no password, no children, and a link to this Google id token only.
        backend.linkGoogleAccount("google-id-token", backend.addParent("Pat", "Parent", "pat@example.com", null));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        click(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_sign_in_with_google));
        // Plays back the picker's result with the same token the backend linked.
        googlePicker(welcome, "google-id-token");
        // Instead of a session, a dialog about having no connected children must appear.
        idleUntil(() -> dialogTexts().contains("No Connected Children"));
        assertFalse(Session.getInstance().hasValidSession());
    }

    /** Taps Family Sign In and starts the screen it asks for. */
    private static AccountSignInActivity openParentSignIn(WelcomeActivity welcome) {
        click(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_parent_sign_in));
        // The welcome screen starts sign-in for a result with ROLE "parent". Robolectric only
        // records that intent, so it is used to build AccountSignInActivity here.
        Intent intent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals("parent", intent.getStringExtra("ROLE"));
        return Robolectric.buildActivity(AccountSignInActivity.class, intent).setup().get();
    }

    /**
     * Fills both fields and presses the button; the outcome arrives later, so callers wait on it
     * afterwards.
     */
    static void type(AccountSignInActivity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.account_sign_in_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.account_sign_in_password)).setText(password);
        signIn.findViewById(R.id.account_sign_in_button).performClick();
    }

    /** Google's account picker, as the test plays it: it hands back an account with this id token. */
    static void googlePicker(Activity activity, String idToken) {
        // GoogleSignInAccount's factory in play-services-auth 20.7.0: id, idToken, ..., obfuscatedIdentifier, grantedScopes
        GoogleSignInAccount account = GoogleSignInAccount.zaa(null, idToken, null, null, null, null, null, 0L, "someone", Collections.emptySet());
        // The activity must already have started the picker for a result. Its intent is answered
        // with RESULT_OK and the account under the googleSignInAccount extra.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /** The texts a view shows, buttons in brackets. */
    static List<String> texts(View view) {
        // Depth-first in child order, so the list follows the view tree; e.g. a layout holding a
        // TextView "Hi" and a Button "Go" gives ["Hi", "[Go]"].
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, and empty texts are skipped.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String text = ((TextView) view).getText().toString();
                // Button extends TextView, so buttons pass the check above and are bracketed here.
                out.add(view instanceof Button ? "[" + text + "]" : text);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out;
    }

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or one already dismissed, the list is empty, so a contains check in a
        // wait predicate just returns false until the dialog shows.
        return dialog == null || !dialog.isShowing() ? Collections.emptyList() : texts(dialog.getWindow().getDecorView());
    }

    /** Presses the view that shows this text. */
    static void click(View root, String text) {
        View view = find(root, text);
        // The failure message lists every text under root, so a missing label shows what was on
        // screen instead.
        assertTrue("no " + text + " in " + texts(root), view != null);
        view.performClick();
    }
}
