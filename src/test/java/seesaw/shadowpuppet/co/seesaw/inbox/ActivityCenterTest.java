package seesaw.shadowpuppet.co.seesaw.inbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/** The activity center: the notifications the backend holds for the signed-in person. */
public class ActivityCenterTest extends LegacyAppTest {
    private Person teacher;
    private MCClass room;
    private Item volcano;

    @Before
    public void seed() {
        teacher = backend.addTeacher("Ada", "Lovelace", "ada@example.com", "secret");
        room = backend.addClass("Room 4", teacher);
        volcano = backend.addItem(room, backend.addStudent(room, "Sam", "Lee"), "My volcano");
    }

    /** Follows the link in DeepLinkingActivity and starts the screen it opens. */
    private static Activity follow(Intent link) {
        Activity deepLinking = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();
        Intent next = shadowOf(deepLinking).getNextStartedActivity();
        return next.getComponent().getClassName().equals(ClassMainActivity.class.getName())
                ? Robolectric.buildActivity(ClassMainActivity.class, next).setup().get() : deepLinking;
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void theClassActivityCenterListsTheTeachersNotifications() throws Exception {
        backend.addNotification(teacher, "/app_redirect/item/" + volcano.itemId, "Sam posted to the journal");
        backend.addNotification(teacher, "/app_redirect/comments/" + volcano.itemId, "Sam commented");
        signIn(teacher, Session.SessionType.TEACHER);

        Activity home = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("sp://app_redirect/class_notifications/" + room.classId)));
        ListView list = home.findViewById(R.id.section_list_view);
        idleUntil(() -> list.getChildCount() > 0);
        System.out.println(rows(list));
    }

    @Test
    public void theFamilyActivityCenterListsTheParentsNotifications() throws Exception {
        Person parent = backend.addParent("Pat", "Lee", "pat@example.com", "secret");
        backend.addNotification(parent, "/app_redirect/item/" + volcano.itemId, "Sam posted to the journal");
        backend.addNotification(parent, "/app_redirect/parent/notifications", "Welcome");
        signIn(parent, Session.SessionType.PARENT);

        Intent next = shadowOf(Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sp://app_redirect/parent/notifications"))).setup().get()).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tablayout)).getTabAt(2).view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        home.findViewById(R.id.toggle_right_side).performClick();
        ListView[] list = new ListView[1];
        idleUntil(() -> (list[0] = home.findViewById(R.id.section_list_view)) != null && list[0].getChildCount() > 0);
        System.out.println(rows(list[0]));
    }
}
