/*
 * Drives FcmIntentListenerService directly with built RemoteMessages and checks what reaches the
 * user. That covers the notifications held by the NotificationManager shadow, the intents their
 * taps carry, what DeepLinkingActivity, FamilyMainActivity and the messaging relay start from
 * those intents, and the badge counts. Token tests call onNewToken or open a home screen, then run
 * the work recorded by the PushHosts job scheduler shadow through FCMRegistrationService and check
 * the backend's tokens and the subscribed topics. Tests that expect a notification first mark the
 * process cached; the foreground test leaves it alone and gets badges only.
 */
package seesaw.shadowpuppet.co.seesaw.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.activity.ConversationContainerActivity;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment.FamilyInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.messaging.MessagingWebViewActivity;
import seesaw.shadowpuppet.co.seesaw.messaging.ReloadedFCMNotificationsActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMRegistrationService;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FcmIntentListenerService;

/** Push messages from Firebase and the device token the backend sends them to. */
public class PushNotificationTest extends PushHosts {
    /**
     * Built after the inherited seed has run, so the backend data and shadow state are ready; each
     * push is delivered by calling onMessageReceived on it.
     */
    private FcmIntentListenerService service;

    @Before
    public void startService() {
        service = Robolectric.buildService(FcmIntentListenerService.class).create().get();
    }

    /**
     * The arguments are key and value pairs: push("id", "n1", "message", "Hi") adds id=n1 and
     * message=Hi. An odd count reads past the end on the last key and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return message.build();
    }

    /**
     * All notifications the app has posted so far through the system NotificationManager, read
     * from its Robolectric shadow.
     */
    private static List<Notification> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Android ranks the app's process as cached: none of its screens shows. */
    private static void putAppInBackground() {
        // The only listed process carries the app's package name and its own pid, so any lookup of
        // the app's importance finds IMPORTANCE_CACHED.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Runs the work queued for the registration job, as the job scheduler hands it to the service. */
    private static void runRegistrationJobs() throws Exception {
        // onHandleWork is protected in JobIntentService, so it is reached by reflection; the call
        // dispatches virtually, so FCMRegistrationService's override runs.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Each item is removed before it is handled and a new service is built for it, so work
        // enqueued during handling is also run before the loop ends.
        while (!PushHosts.work.isEmpty()) {
            onHandleWork.invoke(Robolectric.buildService(FCMRegistrationService.class).create().get(), PushHosts.work.remove(0).getIntent());
        }
    }

    @Test
    public void aPushBecomesANotificationWhoseTapOpensItsLink() throws Exception {
        signIn(teacher, Session.SessionType.TEACHER);
        // The backend notification's id is what the push carries; its redirect path points at the
        // seeded post.
        String id = backend.addNotification(teacher, "/app_redirect/item/" + volcano.itemId, "Sam posted to the journal");
        // Without this the app counts as in the foreground, and a push changes only the badges.
        putAppInBackground();

        service.onMessageReceived(push("id", id, "message", "Sam posted to the journal", "action", "sp://view_item?id=" + volcano.itemId, "category", "CLASS"));
        // The notification is posted asynchronously, so the test waits until exactly one is shown.
        idleUntil(() -> shown().size() == 1);
        Notification notification = shown().get(0);
        assertEquals("Sam posted to the journal", shadowOf(notification).getContentText());

        // The saved intent is what a tap would send; giving it to DeepLinkingActivity replays the
        // tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity deepLinking = Robolectric.buildActivity(DeepLinkingActivity.class, tap).setup().get();
        Intent opened = shadowOf(deepLinking).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(volcano.itemId, opened.getStringExtra("ITEM_ID_KEY"));
    }

    @Test
    public void aFamilyConversationPushOpensTheConversationInTheFamilyHome() throws Exception {
        Person parent = backend.addParent("Pat", "Lee", "pat@example.com", "secret");
        String conversation = backend.addConversation(room, "Room 4", "Field trip on Friday", parent).conversationId;
        String id = backend.addNotification(parent, "/app_redirect/inbox/family/conversation/" + conversation, "Ada sent a message");
        // A second unread notification that is never opened; it is the one the badge counts later.
        backend.addNotification(parent, "/app_redirect/parent/notifications", "Welcome");
        signIn(parent, Session.SessionType.PARENT);
        putAppInBackground();

        service.onMessageReceived(push("id", id, "message", "Ada sent a message", "action", "sp://convo_p?conversationId=" + conversation, "category", "USER"));
        idleUntil(() -> shown().size() == 1);
        Activity deepLinking = Robolectric.buildActivity(DeepLinkingActivity.class, shadowOf(shown().get(0).contentIntent).getSavedIntent()).setup().get();

        Intent opened = shadowOf(deepLinking).getNextStartedActivity();
        assertEquals(FamilyMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(conversation, opened.getStringExtra(DeepLinkingController.BUNDLE_KEY_CONVERSATION_ID));
        // The fragment extra carries the inbox filter fragment's simple class name, alongside the
        // conversation id.
        assertEquals(FamilyInboxFilterFragment.class.getSimpleName(), opened.getStringExtra(DeepLinkingController.BUNDLE_KEY_FRAGMENT));
        // the other notification is still unseen
        idleUntil(() -> FamilyNotificationCountManager.getInstance().badgeCountForParentActivityCenter() == 1);

        // the family inbox opens the conversation once its list has come
        Activity home = Robolectric.buildActivity(FamilyMainActivity.class, opened).setup().get();
        // The home starts the conversation only after its conversation list loads, so the test
        // waits for a started activity.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationContainerActivity.class.getName(), started.getComponent().getClassName());
        // The conversation arrives as a serialized ThreadPreview whose id must match the pushed
        // one.
        assertEquals(conversation, ((ThreadPreview) started.getSerializableExtra("key_conversation_summary_info")).conversationId);

        // the family home hands the device's token to the registration job
        runRegistrationJobs();
        // The family home's setup enqueued the registration; the token is token-1 because seed set
        // it.
        idleUntil(() -> backend.pushTokens(parent).equals(Collections.singleton("token-1")));
    }

    @Test
    public void aPushTheBackendCannotDescribeStillOpensItsOwnLink() throws Exception {
        signIn(teacher, Session.SessionType.TEACHER);
        putAppInBackground();

        // The backend has no notification-99 and the push has no category, yet a notification is
        // still shown.
        service.onMessageReceived(push("id", "notification-99", "message", "Sam commented", "action", "sp://comments?id=" + volcano.itemId));
        idleUntil(() -> shown().size() == 1);
        assertEquals("sp://app_redirect/comments/" + volcano.itemId, shadowOf(shown().get(0).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void aMessagingPushHandsItsDataToTheMessagingScreen() {
        signIn(teacher, Session.SessionType.TEACHER);
        putAppInBackground();

        service.onMessageReceived(push("message", "Pat replied", "action", "r://conversation/7", "category", "RELOADED_MESSAGING"));
        // No wait is needed here: the messaging notification is already shown when
        // onMessageReceived returns.
        Intent tap = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        Activity relay = Robolectric.buildActivity(ReloadedFCMNotificationsActivity.class, tap).setup().get();

        Intent opened = shadowOf(relay).getNextStartedActivity();
        assertEquals(MessagingWebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The relay forwards to the messaging screen and finishes itself.
        assertTrue(relay.isFinishing());

        // the messaging page asks the bridge how it was opened
        Activity messaging = Robolectric.buildActivity(MessagingWebViewActivity.class, opened).setup().get();
        // The messaging screen's WebView is the first child of the content frame.
        WebView page = (WebView) ((ViewGroup) messaging.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MessagingWebViewActivity.PAGE_URL, shadowOf(page).getLastLoadedUrl());
        MessagingWebViewActivity.PushNotificationBridge bridge = (MessagingWebViewActivity.PushNotificationBridge) shadowOf(page).getJavascriptInterface("androidBridge_pushNotification");
        // A request with messageId 1 and action handleNativeEntry; the answer must echo that id
        // and carry the push under pushNotification.
        bridge.postMessage("{\"messageId\":\"1\",\"action\":\"handleNativeEntry\",\"parameters\":{}}");
        // The bridge's answer is evaluated on the main thread, so the looper is drained before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("window.nativeBridgeMessageHandler.respond(\"1\", {\"pushNotification\":{"));
        assertTrue(answer, answer.contains("\"message\":\"Pat replied\""));
    }

    @Test
    public void inTheForegroundAPushOnlyUpdatesTheBadges() throws Exception {
        signIn(teacher, Session.SessionType.TEACHER);

        // Along with the link, c carries the class id and nc the count 2; the main-app badge must
        // reach that 2.
        service.onMessageReceived(push("id", "notification-1", "message", "Sam posted", "action", "sp://view_item?id=" + volcano.itemId, "category", "CLASS", "c", room.classId, "nc", "2"));
        idleUntil(() -> ClassNotificationCountManager.getInstance().badgeCountForMainApp() == 2);
        // The process was never marked cached, so nothing is shown.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void pushesThatOpenNothingOrComeSignedOutShowNothing() {
        // No one is signed in yet, so this first push must show nothing.
        putAppInBackground();
        service.onMessageReceived(push("id", "notification-1", "message", "Sam posted", "action", "sp://view_item?id=" + volcano.itemId));

        signIn(teacher, Session.SessionType.TEACHER);
        // Each of the next three pushes lacks one thing: an id, a known action (view_badge), or an
        // action for a RELOADED_MESSAGING push.
        service.onMessageReceived(push("message", "No id", "action", "sp://view_item?id=" + volcano.itemId));
        service.onMessageReceived(push("id", "notification-2", "message", "Unknown action", "action", "sp://view_badge?id=1"));
        service.onMessageReceived(push("id", "notification-3", "message", "Messaging without action", "category", "RELOADED_MESSAGING"));
        // Drains queued main-thread work once, so any late notification would be posted before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown().isEmpty());
    }

    @Test
    public void theTokenIsRegisteredAndAChangedOneReplacesIt() throws Exception {
        signIn(teacher, Session.SessionType.TEACHER);

        // onNewToken enqueues registration work, which runRegistrationJobs then carries out.
        service.onNewToken("token-1");
        runRegistrationJobs();
        idleUntil(() -> FCMRegistrationService.isFCMTokenRegistered(RuntimeEnvironment.getApplication()));
        assertEquals(Collections.singleton("token-1"), backend.pushTokens(teacher));
        // Registration subscribes to the single topic global.
        assertEquals(Collections.singletonList("global"), PushHosts.topics);

        service.onNewToken("token-2");
        runRegistrationJobs();
        // The backend ends up holding only the new token, not both.
        idleUntil(() -> backend.pushTokens(teacher).equals(Collections.singleton("token-2")));
    }

    @Test
    public void theClassHomeRegistersTheDevicesToken() throws Exception {
        signIn(teacher, Session.SessionType.TEACHER);
        // The class home's setup enqueues registration for the token the instance id shadow gives,
        // token-1 from seed.
        Robolectric.buildActivity(ClassMainActivity.class).setup();

        runRegistrationJobs();
        idleUntil(() -> backend.pushTokens(teacher).equals(Collections.singleton("token-1")));
    }

    @Test
    public void withoutPlayServicesOrSomeoneSignedInNoTokenIsSent() throws Exception {
        // First attempt: signed in but without Play services.
        PushHosts.playServices = false;
        signIn(teacher, Session.SessionType.TEACHER);
        service.onNewToken("token-1");
        runRegistrationJobs();

        PushHosts.playServices = true;
        // Second attempt: Play services back but signed out; neither attempt may send a token or
        // subscribe.
        Session.getInstance().logout();
        service.onNewToken("token-1");
        runRegistrationJobs();

        // Drains main-thread work so that anything either attempt queued would have run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PushHosts.topics.isEmpty());
        assertTrue(backend.pushTokens(teacher).isEmpty());
        assertFalse(FCMRegistrationService.isFCMTokenRegistered(RuntimeEnvironment.getApplication()));
    }
}
