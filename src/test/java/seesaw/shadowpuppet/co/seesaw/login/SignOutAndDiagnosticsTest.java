/*
 * Tests run on LegacyAppTest's backend and session and install only the instance id shadow from
 * PushHosts, so Firebase hands out TOKEN, which givePushToken sets before each test. The sign-out
 * test registers that token with the backend and marks it as sent. It then checks that the
 * settings menu's sign-out clears the session, removes the token on the backend and clears the
 * registered flag. Other tests cover a session token the backend refuses on resume, the
 * device-info dialog opened by a long press, the debug screen's session and flag lines, and
 * WebviewLogger records reaching the backend.
 */
package seesaw.shadowpuppet.co.seesaw.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.login.WelcomeActivityTest.click;
import static seesaw.shadowpuppet.co.seesaw.login.WelcomeActivityTest.dialogTexts;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.debug.DebugActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.inbox.PushHosts;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.WebviewLogger;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMRegistrationService;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Signing out and the session ending from the family home, and the diagnostics: the device-info
 * dialog, the debug screen and the client log.
 */
@Config(shadows = PushHosts.InstanceId.class)
public class SignOutAndDiagnosticsTest extends LegacyAppTest {

    /**
     * What the instance id shadow returns as the device token, and what the backend is expected to
     * hold and then lose.
     */
    private static final String TOKEN = "push-token";

    @Before
    public void givePushToken() {
        // Besides setting the token, reset restores playServices and empties the shared topic and
        // work lists of PushHosts.
        PushHosts.reset(TOKEN);
    }

    @Test
    public void signOutUnregistersThePushTokenAndReturnsToWelcome() throws InterruptedException {
        Person parent = backend.addParent("Pat", "Parent", "pat@example.com", "secret");
        signIn(parent, Session.SessionType.PARENT);
        Context app = RuntimeEnvironment.getApplication();
        // the device's push token, registered as FCMRegistrationService does
        NetworkAdaptor.registerFCMOrGCMToken(TOKEN, parent.personId, null);
        // The token must be stored on the backend before it is marked as sent, so that sign-out
        // has a real registration to remove.
        idleUntil(() -> backend.pushTokens(parent).contains(TOKEN));
        // Marks the token as sent locally, so isFCMTokenRegistered starts true and sign-out has
        // something to unregister.
        FCMRegistrationService.storeIsFCMOrGCMTokenSentToServer(app, true, true, TOKEN);
        FamilyMainActivity home = Robolectric.buildActivity(FamilyMainActivity.class).setup().get();

        // The settings button opens a PopupMenu; the test then calls the menu's listener directly
        // with the sign-out item.
        home.findViewById(R.id.drawer_header_settings).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_sign_out));

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP makes the welcome screen replace the screens above it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(home.isFinishing());
        assertFalse(Session.getInstance().hasValidSession());
        // The token is removed on the backend asynchronously, so the test waits for it.
        idleUntil(() -> backend.pushTokens(parent).isEmpty());
        assertFalse(FCMRegistrationService.isFCMTokenRegistered(app));
    }

    @Test
    public void expiredSessionReturnsToWelcomeWithTheServersMessage() throws InterruptedException {
        Person parent = backend.addParent("Pat", "Parent", "pat@example.com", "secret");
        signIn(parent, Session.SessionType.PARENT);
        ActivityController<FamilyMainActivity> home = Robolectric.buildActivity(FamilyMainActivity.class).setup();
        // Drops the activities started during setup, so the later peek sees only the one caused by
        // the refused call.
        shadowOf(home.get()).clearNextStartedActivities();

        // the server has ended the session: the home's next call, on coming back to it, is refused
        Session.getInstance().login(parent, "a-token-the-server-no-longer-knows", Session.SessionType.PARENT);
        // Pausing and resuming makes the home issue its next call.
        home.pause().resume();
        idleUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Session.getInstance().hasValidSession());
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnTheLogoShowsAndCopiesTheDeviceInformation() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        welcome.findViewById(R.id.seesaw_title_logo).performLongClick();
        List<String> shown = dialogTexts();
        assertTrue(shown.toString(), shown.contains("Device Information"));
        // The App Version line begins with the package name, followed by the numbers the test
        // expects.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.contains("App Version: " + welcome.getPackageName() + " 175350 7.8.11")));

        // Only the header and the Install ID label of the copied text are checked.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Copy to Clipboard");
        String copied = welcome.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("==============Brightboard Debug Info==============\nInstall ID: "));
    }

    @Test
    public void debugScreenShowsTheSessionAndTheFlags() throws InterruptedException {
        Person parent = backend.addParent("Pat", "Parent", "pat@example.com", "secret");
        signIn(parent, Session.SessionType.PARENT);
        // Set on the backend; setting up the welcome screen below is what makes the app fetch the
        // flags.
        backend.setFeatureFlag("bts-student-login-flow-v-2", true);
        // the flags as the app fetches them
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The fetch is asynchronous; the debug screen reads the flags from FeatureFlagManager only
        // after they arrive.
        idleUntil(() -> FeatureFlagManager.getInstance().hasFeatureFlags());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        String shown = ((TextView) debug.findViewById(R.id.debug_info_text)).getText().toString();
        // The debug text names the session type and person id, then lists each flag as name:
        // value.
        assertTrue(shown, shown.contains("Session: parent " + parent.personId));
        assertTrue(shown, shown.contains("bts-student-login-flow-v-2: true"));
    }

    @Test
    public void clientLogsReachTheBackendWithTheirLevelUnlessTheLevelIsUnknown() throws InterruptedException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("page", "canvas");
        // The level chatty is not one the logger accepts, so this call must send nothing.
        WebviewLogger.log("ignored", null, "chatty");
        WebviewLogger.log("the canvas stalled", payload, "warn");

        idleUntil(() -> !backend.records("log").isEmpty());
        Map<String, String> log = backend.records("log").get(0);
        assertEquals("client_debug", log.get("event"));
        assertEquals("the canvas stalled", log.get("message"));
        // The payload reaches the backend as JSON: the caller's map with the level added under
        // level.
        assertEquals(Map.of("page", "canvas", "level", "warn"), new Gson().fromJson(log.get("payload"), Map.class));
        // Exactly one record shows that the chatty call sent nothing.
        assertEquals(1, backend.records("log").size());
    }
}
