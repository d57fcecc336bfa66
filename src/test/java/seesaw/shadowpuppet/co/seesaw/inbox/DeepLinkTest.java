/*
 * Drives DeepLinkingActivity with link intents and checks what each kind of link leads to: the
 * screen it starts and the extras it passes, or the dialog it shows instead. Before each test,
 * seed adds a teacher, a class, a student and an item through the backend. Each test then signs in
 * if the link needs a session, opens the link with open, and reads the started intent from the
 * activity's shadow. The dialog helpers search the latest dialog's view tree, either to read its
 * visible texts or to click a button by its label. Where the result arrives later, as with the
 * recorded email click or the looked-up student link, the test polls with idleUntil before
 * asserting.
 */
package seesaw.shadowpuppet.co.seesaw.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/** Links from the web, an email or a notification, opened by DeepLinkingActivity. */
public class DeepLinkTest extends LegacyAppTest {
    /**
     * Reassigned by seed before each test, which JUnit runs ahead of every test method.
     */
    private Person teacher;
    private MCClass room;
    private Person sam;
    private Item volcano;

    @Before
    public void seed() {
        teacher = backend.addTeacher("Ada", "Lovelace", "ada@example.com", "secret");
        room = backend.addClass("Room 4", teacher);
        sam = backend.addStudent(room, "Sam", "Lee");
        volcano = backend.addItem(room, sam, "My volcano");
    }

    /**
     * Wraps the link in an ACTION_VIEW intent, the form a browser, email or notification delivers,
     * and hands it to open(Intent).
     */
    private static Activity open(String link) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static Activity open(Intent intent) {
        // setup() runs create, start and resume, so any redirect or dialog the activity makes on
        // launch has already happened when get() returns.
        return Robolectric.buildActivity(DeepLinkingActivity.class, intent).setup().get();
    }

    /** The texts of the dialog on screen. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Reads only the most recently shown dialog, so a test must call this right after the open
        // that raised the dialog it checks.
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden TextViews are skipped, so only text the user could see is matched; button labels
        // are collected too because buttons are TextViews.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first walk, so texts come out in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void pressDialogButton(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // Collects every view whose text contains the label, and the first match in tree order is
        // clicked; if nothing matches, get(0) throws IndexOutOfBoundsException.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void itemCommentAndNotificationLinksOpenTheirScreens() {
        // Routing depends on the session, so sign in before opening; signed out, these links stop
        // at a dialog instead.
        signIn(teacher, Session.SessionType.TEACHER);

        // Each open builds a new activity, so each shadow has its own queue of started intents;
        // getNextStartedActivity removes the oldest one.
        Intent item = shadowOf(open("sp://app_redirect/item/" + volcano.itemId)).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(volcano.itemId, item.getStringExtra("ITEM_ID_KEY"));

        // The https form of the same path reaches the same routing; the trailing comment segment
        // picks the comments screen and passes "c7" as the comment to highlight.
        Intent comment = shadowOf(open("https://app.classroom.example/app_redirect/item/" + volcano.itemId + "/comment/c7")).getNextStartedActivity();
        assertEquals(CommentsAndPrivateNotesActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(volcano.itemId, comment.getStringExtra("ITEM_ID_KEY"));
        assertEquals("c7", comment.getStringExtra("HIGHLIGHTED_COMMENT_ID"));

        Intent notifications = shadowOf(open("sp://app_redirect/class_notifications/" + room.classId)).getNextStartedActivity();
        assertEquals(ClassMainActivity.class.getName(), notifications.getComponent().getClassName());
        // Besides opening the class home, this link sets the flag that switches it to the
        // notifications side and sets the session's menu to the activity center.
        assertTrue(notifications.getBooleanExtra(DeepLinkingController.BUNDLE_KEY_TOGGLE_TO_INBOX_NOTIFICATIONS, false));
        assertEquals(Session.MenuType.ACTIVITY_CENTER, Session.getInstance().getMenuType());
    }

    @Test
    public void anUnknownLinkOffersTheBrowser() {
        signIn(teacher, Session.SessionType.TEACHER);
        // The path segment after app_redirect matches no known route.
        Activity activity = open("sp://app_redirect/somewhere_new");

        assertTrue(dialogTexts().contains("Unknown Link"));
        pressDialogButton("Open in Browser");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent wraps the whole original link, unencoded, as the url parameter of a
        // browser-specific scheme, and the deep-link activity then finishes.
        assertEquals("googlechrome://navigate?url=sp://app_redirect/somewhere_new", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedOutALinkAsksToSignInButAnOpenLinkStartsTheApp() {
        // No signIn here, so the item link stops at the sign-in dialog and no activity is queued.
        Activity activity = open("sp://app_redirect/item/" + volcano.itemId);
        assertTrue(dialogTexts().contains("Sign in required"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The open-app link needs no session and starts the app's launcher entry instead.
        Intent launch = shadowOf(open("https://app.classroom.example/teachers/open")).getNextStartedActivity();
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void linksIntoAnotherTeachersClassOrMessagingThatIsOffAreRefused() {
        // The class belongs to a second teacher, so the signed-in teacher has no access to it.
        MCClass theirs = backend.addClass("Room 9", backend.addTeacher("Bo", "Chen", "bo@example.com", "secret"));
        signIn(teacher, Session.SessionType.TEACHER);

        Activity manage = open("sp://app_redirect/teacher_settings/manage_co_teachers/" + theirs.classId);
        assertTrue(dialogTexts().contains("Need Class Access"));
        assertNull(shadowOf(manage).getNextStartedActivity());

        // The messaging link is expected to stop at the dialog and start nothing.
        Activity messaging = open("sp://messaging_app_redirect/conversation");
        assertTrue(dialogTexts().contains("Messaging is off"));
        assertNull(shadowOf(messaging).getNextStartedActivity());
    }

    @Test
    public void anEmailLinkReportsItsClick() throws Exception {
        signIn(teacher, Session.SessionType.TEACHER);
        // The click_info query parameter rides along on an ordinary class link, and the class
        // screen still opens.
        Intent opened = shadowOf(open("https://app.classroom.example/app_redirect/class/" + room.classId + "/?click_info=welcome-mail")).getNextStartedActivity();
        assertEquals(ClassMainActivity.class.getName(), opened.getComponent().getClassName());
        // The click is recorded after the screen starts, so the test polls until a record appears.
        idleUntil(() -> !backend.records("email_click").isEmpty());
        assertEquals("welcome-mail", backend.records("email_click").get(0).get("click_info"));
    }

    @Test
    public void aStudentsLinkToTheirClassOpensItsJournal() {
        signIn(sam, Session.SessionType.STUDENT);
        Intent opened = shadowOf(open("sp://app_redirect/class/" + room.classId)).getNextStartedActivity();
        assertEquals(ClassMainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aStudentLinkIsLookedUpBeforeItsActivityOpens() throws Exception {
        Prompt prompt = backend.addPrompt(room, "Draw a volcano");
        signIn(teacher, Session.SessionType.TEACHER);

        // For this path the activity fetches the link info first, so the screen starts only after
        // the lookup; peek leaves the intent queued for getNextStartedActivity.
        Activity activity = open("https://app.classroom.example/a/" + prompt.promptId);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClassMainActivity.class.getName(), opened.getComponent().getClassName());
        // The looked-up response travels as a Serializable extra, and its promptId must match the
        // seeded prompt.
        PromptStudentLinkInfoResponse info = (PromptStudentLinkInfoResponse) opened.getSerializableExtra(DeepLinkingController.BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO);
        assertEquals(prompt.promptId, info.promptId);
    }
}
