package seesaw.shadowpuppet.co.seesaw.prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;

/**
 * The activities tab of the class home (ClassMainActivity), its details screen and its calendar,
 * against the backend stand-in.
 */
public class PromptsTest extends LegacyAppTest {
    private Person teacher;
    private Person sam;
    private Person kim;
    private MCClass room;

    @Before
    public void seedClass() {
        teacher = backend.addTeacher("Ada", "Teacher", "ada@example.com", "pw");
        room = backend.addClass("Room 4", teacher);
        sam = backend.addStudent(room, "Sam", "Student");
        kim = backend.addStudent(room, "Kim", "Student");
        // the journal tab, made beside the activities tab, has a post to show
        backend.addItem(room, sam, "My first post");
    }

    /** An activity published the given number of days ago. */
    private Prompt prompt(String name, int daysAgo) {
        Prompt prompt = backend.addPrompt(room, name);
        prompt.publishDate -= daysAgo * 86400.0;
        return prompt;
    }

    private Item response(Prompt prompt, Person student, boolean approved) {
        Item item = backend.addItem(room, student, student.firstName + "'s answer");
        item.inResponseToPromptId = prompt.promptId;
        item.setApproved(approved);
        return item;
    }

    /** Signs the person in to the class, on the activities tab. */
    private void signInOnActivitiesTab(Person person, Session.SessionType type) {
        MCClass copy = new Gson().fromJson(new Gson().toJson(room), MCClass.class);
        APIObjectList<MCClass> classes = new APIObjectList<>();
        classes.addObject(copy);
        if (type == Session.SessionType.TEACHER) {
            person.teachClassList = classes;
        } else {
            person.attendClassList = classes;
        }
        signIn(person, type);
        Session.getInstance().setMenuType(Session.MenuType.PROMPTS, false);
    }

    private ClassMainActivity openActivitiesTab(int expectedRows) throws InterruptedException {
        ClassMainActivity activity = Robolectric.buildActivity(ClassMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.prompts_recycler_view);
        idleUntil(() -> list.getChildCount() == expectedRows);
        return activity;
    }

    private static RecyclerView feed(Activity activity) {
        return activity.findViewById(R.id.prompts_recycler_view);
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.prompt_name_text_view)).getText().toString());
        }
        return out;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.prompt_name_text_view)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The shown view whose text is the given one, in the tree under root. */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pressInLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = withText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", button);
        button.performClick();
    }

    /** Opens the row's more-options menu and chooses the item with this title. */
    private static void chooseFromMoreOptions(View row, String title) {
        row.findViewById(R.id.prompt_more_options_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AbsListView menu = findList(content);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItemImpl) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static AbsListView findList(View root) {
        if (root instanceof AbsListView) {
            return (AbsListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            AbsListView found = findList(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void teacherSeesTheClassActivitiesAndFiltersToTheArchivedOnes() throws Exception {
        prompt("Draw a cat", 2);
        prompt("Count to ten", 1);
        backend.addPrompt(room, "Old poem").state = Prompt.State.ARCHIVED.getApiString();
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);

        ClassMainActivity activity = openActivitiesTab(2);
        assertEquals(List.of("Count to ten", "Draw a cat"), names(feed(activity)));

        withText(activity.findViewById(R.id.prompts_filter_segmented_control), activity.getString(R.string.prompts_archived)).performClick();
        idleUntil(() -> names(feed(activity)).equals(List.of("Old poem")));
    }

    @Test
    public void teacherPinsOneActivityAndArchivesAnother() throws Exception {
        Prompt cat = prompt("Draw a cat", 2);
        Prompt count = prompt("Count to ten", 1);
        response(count, sam, true);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        ClassMainActivity activity = openActivitiesTab(2);

        chooseFromMoreOptions(row(feed(activity), "Draw a cat"), activity.getString(R.string.prompts_options_pin_to_top));
        idleUntil(() -> names(feed(activity)).equals(List.of("Draw a cat", "Count to ten")));
        assertTrue(cat.isPinned);

        // an activity with responses is archived, not deleted, after the teacher confirms
        chooseFromMoreOptions(row(feed(activity), "Count to ten"), activity.getString(R.string.prompts_options_archive));
        pressInLatestDialog(activity.getString(R.string.archive));
        idleUntil(() -> names(feed(activity)).equals(List.of("Draw a cat")));
        assertEquals(Prompt.State.ARCHIVED.getApiString(), count.state);
    }

    @Test
    public void studentRespondsToAnActivity() throws Exception {
        Prompt cat = prompt("Draw a cat", 1);
        signInOnActivitiesTab(sam, Session.SessionType.STUDENT);
        ClassMainActivity activity = openActivitiesTab(1);

        row(feed(activity), "Draw a cat").findViewById(R.id.large_respond_button).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddItemsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(cat.promptId, ((Prompt) started.getSerializableExtra("PROMPT_ID_KEY")).promptId);
    }

    @Test
    public void detailsScreenApprovesAllWaitingResponses() throws Exception {
        Prompt cat = prompt("Draw a cat", 1);
        Item samsAnswer = response(cat, sam, false);
        Item kimsAnswer = response(cat, kim, false);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        ClassMainActivity home = openActivitiesTab(1);

        row(feed(home), "Draw a cat").performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        PromptDetailsActivity activity = Robolectric.buildActivity(PromptDetailsActivity.class, details).setup().get();
        View footer = activity.findViewById(R.id.prompt_details_approval_footer);
        idleUntil(footer::isShown);

        footer.performClick();
        pressInLatestDialog(activity.getString(R.string.feed_notifications_footer_approve_posts_action));
        idleUntil(() -> samsAnswer.isApproved() && kimsAnswer.isApproved());
        idleUntil(() -> !footer.isShown());
    }
}
