/*
 * Exercises the class and family activity centers and the class inbox end to end. Each test seeds
 * notifications or conversations in the backend, signs in, and reaches the screen through follow,
 * which runs a deep link and then launches the intent it started. Rows are read from the activity
 * center list once it has loaded. A tapped row is traced back through DeepLinkingActivity to the
 * screen it opens. One test delivers a push through FcmIntentListenerService.onMessageReceived to
 * check the new-items button, and another checks that opening a notification lowers the family
 * badge count.
 */
package seesaw.shadowpuppet.co.seesaw.inbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.activity.ConversationContainerActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FcmIntentListenerService;

/** The inboxes and the activity center: the conversations and notifications the backend holds for the signed-in person. */
public class InboxTest extends PushHosts {

    /** Opens the link in DeepLinkingActivity and starts the screen it opens. */
    private static Activity follow(String link, Class<? extends Activity> screen) {
        // setup() finishes the deep-link routing, so its started intent is queued before the next
        // line reads it.
        Activity deepLinking = Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The screen class comes from the caller, not from the intent's component, so each test
        // must pass the class the link is expected to open.
        return Robolectric.buildActivity(screen, shadowOf(deepLinking).getNextStartedActivity()).setup().get();
    }

    /** The list of the activity center once it shows rows. */
    private static ListView notificationList(Activity screen) throws InterruptedException {
        // A one-element array lets the lambda store the found view, since a lambda can only
        // capture effectively final locals.
        ListView[] list = new ListView[1];
        // Waits until the list exists and has more than one child: the "Recent" header alone is
        // one, so a count of 2 or more means at least one notification row.
        idleUntil(() -> (list[0] = screen.findViewById(R.id.section_list_view)) != null && list[0].getChildCount() > 1);
        return list[0];
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only the rows currently laid out as children, with each cast to TextView; the
            // header counts as row 0.
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The activity center's new-items button (the journal has one of its own). */
    private static View newItemsButton(ListView list) {
        View view = list;
        // findViewById searches a view and its descendants, so climbing parent by parent returns
        // the button nearest the list rather than the journal's.
        while (view.findViewById(R.id.new_items_button) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.new_items_button);
    }

    @Test
    public void theClassActivityCenterListsTheNotificationsAndATapOpensOne() throws Exception {
        backend.addNotification(teacher, "/app_redirect/item/" + volcano.itemId, "Sam posted to the journal");
        backend.addNotification(teacher, "/app_redirect/comments/" + volcano.itemId, "Sam commented");
        signIn(teacher, Session.SessionType.TEACHER);

        Activity home = follow("sp://app_redirect/class_notifications/" + room.classId, ClassMainActivity.class);
        ListView list = notificationList(home);
        // Newest first: "Sam commented" was added second, so it comes right after the header and
        // above the post.
        assertEquals(Arrays.asList("Recent", "Sam commented", "Sam posted to the journal"), rows(list));

        // Index 2 is the "Sam posted" row (0 is the header), and its click starts
        // DeepLinkingActivity with the notification's link.
        list.getChildAt(2).performClick();
        Activity deepLinking = Robolectric.buildActivity(DeepLinkingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Intent item = shadowOf(deepLinking).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(volcano.itemId, item.getStringExtra("ITEM_ID_KEY"));
    }

    @Test
    public void aStudentSeesTheirOwnNotificationsInTheClassActivityCenter() throws Exception {
        Person student = backend.addStudent(room, "Kim", "Park");
        backend.addNotification(student, "/app_redirect/item/" + volcano.itemId, "Ada liked your post");
        backend.addNotification(teacher, "/app_redirect/comments/" + volcano.itemId, "Sam commented");
        signIn(student, Session.SessionType.STUDENT);

        ListView list = notificationList(follow("sp://app_redirect/class_notifications/" + room.classId, ClassMainActivity.class));
        // Only the student's own notification shows, and the teacher's comment notification is
        // left out.
        assertEquals(Arrays.asList("Recent", "Ada liked your post"), rows(list));
    }

    @Test
    public void aPushWhileTheActivityCenterShowsOffersToLoadTheNewNotification() throws Exception {
        backend.addNotification(teacher, "/app_redirect/item/" + volcano.itemId, "Sam posted to the journal");
        signIn(teacher, Session.SessionType.TEACHER);
        ListView list = notificationList(follow("sp://app_redirect/class_notifications/" + room.classId, ClassMainActivity.class));
        View newItems = newItemsButton(list);
        // The button starts hidden while the list is up to date.
        assertEquals(View.GONE, newItems.getVisibility());

        // The notification is stored first, so loading after the push can find it; the push data
        // carries its id and the class id.
        String id = backend.addNotification(teacher, "/app_redirect/comments/" + volcano.itemId, "Sam commented");
        Robolectric.buildService(FcmIntentListenerService.class).create().get().onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("id", id).addData("message", "Sam commented").addData("category", "CLASS").addData("c", room.classId).addData("nc", "2").build());
        // The push alone does not add the row; it only reveals the button.
        idleUntil(() -> newItems.getVisibility() == View.VISIBLE);

        newItems.performClick();
        // Tapping loads the new row, after which the button hides again.
        idleUntil(() -> rows(list).contains("Sam commented"));
        assertEquals(View.GONE, newItems.getVisibility());
    }

    @Test
    public void theFamilyActivityCenterIsTheOtherSideOfTheInboxAndSeenNotificationsLeaveTheCount() throws Exception {
        Person parent = backend.addParent("Pat", "Lee", "pat@example.com", "secret");
        backend.addNotification(parent, "/app_redirect/item/" + volcano.itemId, "Sam posted to the journal");
        backend.addNotification(parent, "/app_redirect/parent/notifications", "Welcome");
        signIn(parent, Session.SessionType.PARENT);

        Activity home = follow("sp://app_redirect/parent/notifications", FamilyMainActivity.class);
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(2).view.performClick();
        home.findViewById(R.id.toggle_right_side).performClick();
        ListView list = notificationList(home);
        assertEquals(Arrays.asList("Recent", "Welcome", "Sam posted to the journal"), rows(list));
        // Both notifications are unseen, giving a badge count of 2.
        idleUntil(() -> FamilyNotificationCountManager.getInstance().badgeCountForParentActivityCenter() == 2);

        list.getChildAt(2).performClick();
        // Running the tapped row's link through DeepLinkingActivity marks that notification seen,
        // so the count drops from 2 to 1.
        Robolectric.buildActivity(DeepLinkingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idleUntil(() -> FamilyNotificationCountManager.getInstance().badgeCountForParentActivityCenter() == 1);
    }

    @Test
    public void aClassConversationLinkOpensTheConversationFromTheClassInbox() throws Exception {
        // A class conversation whose id the link will name.
        String conversation = backend.addConversation(room, "Room 4", "Bring a hat tomorrow", teacher).conversationId;
        signIn(teacher, Session.SessionType.TEACHER);

        Activity home = follow("sp://app_redirect/inbox/class/" + room.classId + "/conversation/" + conversation, ClassMainActivity.class);
        // ClassMainActivity opens the conversation itself after loading, so the test polls until
        // it starts an activity.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationContainerActivity.class.getName(), opened.getComponent().getClassName());
        // The conversation is handed over as a ThreadPreview extra whose id must match the linked
        // one.
        assertEquals(conversation, ((ThreadPreview) opened.getSerializableExtra("key_conversation_summary_info")).conversationId);
    }
}
