/*
 * Exercises the class home's activities tab under Robolectric, along with its details screen and
 * calendars. Each test starts from a seeded class with a teacher, two students and one journal
 * post. It adds prompts and responses, signs someone in on the tab, and drives rows, more-options
 * menus, dialogs and calendar cells by their shown text. Outcomes are read from the backend's own
 * model objects (state, isPinned, name, tags, approval) and from the rebuilt feed. Robolectric
 * only records started activities, so tests build them from the captured intent and pass their
 * results back through receiveResult.
 */
package seesaw.shadowpuppet.co.seesaw.prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.timessquare.CalendarCellView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.CreateOrEditPromptActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * The activities tab of the class home (ClassMainActivity), its details screen and its calendar,
 * against the backend stand-in.
 */
public class PromptsTest extends LegacyAppTest {
    /**
     * Seeded anew before each test; tests change these objects and later read them to see what the
     * app did.
     */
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
        // publishDate is in seconds, so one day is 86400; e.g. daysAgo 2 moves it back 172800. The
        // feed lists newer prompts first, so "Count to ten" (1 day) precedes "Draw a cat" (2
        // days).
        prompt.publishDate -= daysAgo * 86400.0;
        return prompt;
    }

    /**
     * Makes the student's post and ties it to the prompt through inResponseToPromptId; approved
     * false leaves it waiting for the teacher.
     */
    private Item response(Prompt prompt, Person student, boolean approved) {
        Item item = backend.addItem(room, student, student.firstName + "'s answer");
        item.inResponseToPromptId = prompt.promptId;
        item.setApproved(approved);
        return item;
    }

    /** Signs the person in to the class, on the activities tab. */
    private void signInOnActivitiesTab(Person person, Session.SessionType type) {
        // A Gson round trip makes a separate copy of the class for the person's class list, so
        // room itself is not the object the session holds.
        MCClass copy = new Gson().fromJson(new Gson().toJson(room), MCClass.class);
        APIObjectList<MCClass> classes = new APIObjectList<>();
        classes.addObject(copy);
        // Teachers get the class as taught, everyone else as attended.
        if (type == Session.SessionType.TEACHER) {
            person.teachClassList = classes;
        } else {
            person.attendClassList = classes;
        }
        signIn(person, type);
        // Selects the prompts menu so the class home opens on the activities tab.
        Session.getInstance().setMenuType(Session.MenuType.PROMPTS, false);
    }

    private ClassMainActivity openActivitiesTab(int expectedRows) throws InterruptedException {
        ClassMainActivity activity = Robolectric.buildActivity(ClassMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.prompts_recycler_view);
        // Waits until the adapter holds exactly expectedRows and at least one row is laid out, so
        // names and row can read child views at once; archived prompts are not counted.
        idleUntil(() -> list.getAdapter().getItemCount() == expectedRows && list.getChildCount() > 0);
        return activity;
    }

    private static RecyclerView feed(Activity activity) {
        return activity.findViewById(R.id.prompts_recycler_view);
    }

    /**
     * Reads laid-out child views, not the adapter, so a row that is not laid out is missing from
     * the list.
     */
    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.prompt_name_text_view)).getText().toString());
        }
        return out;
    }

    /**
     * Matches the exact name; it throws rather than returning null, so a missing row fails with
     * its name.
     */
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
        // Depth-first, returning the first match. contentEquals compares against any CharSequence
        // without converting it, and isShown needs the view and every ancestor to be visible.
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
        // Works on the most recent dialog Robolectric saw, so it must follow the action that
        // opened the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = withText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", button);
        button.performClick();
    }

    /** Opens the row's more-options menu and chooses the item with this title. */
    private static void chooseFromMoreOptions(View row, String title) {
        row.findViewById(R.id.prompt_more_options_button).performClick();
        // Idling the main looper lets the popup menu appear before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The popup's content wraps a list of MenuItemImpl entries; findList digs the list out of
        // the wrapper views.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AbsListView menu = findList(content);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItemImpl) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // A null view is enough here: the position and id i pick the menu item.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static AbsListView findList(View root) {
        // Returns the first AbsListView found depth-first, or null; the loop condition also ends
        // the search at a leaf view.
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

    /**
     * The archived prompt is left out of the default feed, which has two rows, and the Archived
     * segment shows only that prompt.
     */
    @Test
    public void teacherSeesTheClassActivitiesAndFiltersToTheArchivedOnes() throws Exception {
        prompt("Draw a cat", 2);
        prompt("Count to ten", 1);
        // Added without a date offset and marked archived directly on the backend's object.
        backend.addPrompt(room, "Old poem").state = Prompt.State.ARCHIVED.getApiString();
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);

        ClassMainActivity activity = openActivitiesTab(2);
        assertEquals(List.of("Count to ten", "Draw a cat"), names(feed(activity)));

        // The segment is found by its label inside the filter control.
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
        // The pinned prompt goes first even though it is the older one.
        idleUntil(() -> names(feed(activity)).equals(List.of("Draw a cat", "Count to ten")));
        assertTrue(cat.isPinned);

        // an activity with responses is archived, not deleted, after the teacher confirms
        chooseFromMoreOptions(row(feed(activity), "Count to ten"), activity.getString(R.string.prompts_options_archive));
        pressInLatestDialog(activity.getString(R.string.archive));
        idleUntil(() -> names(feed(activity)).equals(List.of("Draw a cat")));
        // The backend's own Prompt object records the new state.
        assertEquals(Prompt.State.ARCHIVED.getApiString(), count.state);
    }

    /**
     * One feed walks through delete, print, share and edit in that order; after the delete, each
     * step uses the remaining row.
     */
    @Test
    public void teacherDeletesPrintsSharesAndRenamesActivities() throws Exception {
        Prompt count = prompt("Count to ten", 2);
        prompt("Draw a cat", 1);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        ClassMainActivity activity = openActivitiesTab(2);

        // without responses an activity is deleted
        chooseFromMoreOptions(row(feed(activity), "Draw a cat"), activity.getString(R.string.prompts_options_delete));
        pressInLatestDialog(activity.getString(R.string.delete));
        idleUntil(() -> names(feed(activity)).equals(List.of("Count to ten")));

        chooseFromMoreOptions(row(feed(activity), "Count to ten"), activity.getString(R.string.prompts_options_print));
        // Print opens the PDF viewer with a URL on the local address the backend serves from.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getStringExtra("pdf_url").startsWith("http://127.0.0.1:"));

        chooseFromMoreOptions(row(feed(activity), "Count to ten"), activity.getString(R.string.prompts_options_share));
        // Share opens an alert whose list view appears once loaded; its first entry puts a text
        // containing the prompt id on the clipboard.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(count.promptId));

        chooseFromMoreOptions(row(feed(activity), "Count to ten"), activity.getString(R.string.prompts_options_edit));
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent editing = shadowOf(activity).getNextStartedActivity();
        // Edit starts CreateOrEditPromptActivity; it is built here from the captured intent.
        CreateOrEditPromptActivity edit = Robolectric.buildActivity(CreateOrEditPromptActivity.class, editing).setup().get();
        ((EditText) edit.findViewById(R.id.prompt_name_edit_text)).setText("Count to twenty");
        done(edit);
        idleUntil(edit::isFinishing);
        assertEquals("Count to twenty", count.name);
        // the editor's result reaches the class home, whose feed shows the new name
        shadowOf(activity).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idleUntil(() -> names(feed(activity)).equals(List.of("Count to twenty")));
    }

    @Test
    public void studentRespondsToAnActivity() throws Exception {
        Prompt cat = prompt("Draw a cat", 1);
        signInOnActivitiesTab(sam, Session.SessionType.STUDENT);
        ClassMainActivity activity = openActivitiesTab(1);

        // For a student, each row carries a large respond button; with no response yet, it starts
        // AddItemsActivity.
        row(feed(activity), "Draw a cat").findViewById(R.id.large_respond_button).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddItemsActivity.class.getName(), started.getComponent().getClassName());
        // The extra named PROMPT_ID_KEY carries the whole Prompt as a Serializable, not just its
        // id.
        assertEquals(cat.promptId, ((Prompt) started.getSerializableExtra("PROMPT_ID_KEY")).promptId);
        // the add menu opens as the response to the activity
        AddItemsActivity addItems = Robolectric.buildActivity(AddItemsActivity.class, started).setup().get();
        // The reminder bar text is the formatted string with the prompt's name filled in.
        assertNotNull(withText(addItems.getWindow().getDecorView(), addItems.getString(R.string.prompt_reminder_bar_text, "Draw a cat")));
    }

    @Test
    public void detailsScreenApprovesAllWaitingResponses() throws Exception {
        Prompt cat = prompt("Draw a cat", 1);
        Item samsAnswer = response(cat, sam, false);
        Item kimsAnswer = response(cat, kim, false);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        ClassMainActivity home = openActivitiesTab(1);

        // Tapping the row itself opens the details screen.
        row(feed(home), "Draw a cat").performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        PromptDetailsActivity activity = Robolectric.buildActivity(PromptDetailsActivity.class, details).setup().get();
        View footer = activity.findViewById(R.id.prompt_details_approval_footer);
        // The footer shows once the details screen has loaded the two waiting responses.
        idleUntil(footer::isShown);

        footer.performClick();
        pressInLatestDialog(activity.getString(R.string.feed_notifications_footer_approve_posts_action));
        idleUntil(() -> samsAnswer.isApproved() && kimsAnswer.isApproved());
        // With both approved, the footer hides again.
        idleUntil(() -> !footer.isShown());
    }

    @Test
    public void pinningReplacesThePinnedActivityOnceTheTeacherAgrees() throws Exception {
        Prompt cat = prompt("Draw a cat", 2);
        // Set on the backend's object before sign-in, so the feed loads with this prompt already
        // pinned.
        cat.isPinned = true;
        prompt("Count to ten", 1);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        ClassMainActivity activity = openActivitiesTab(2);
        assertEquals(List.of("Draw a cat", "Count to ten"), names(feed(activity)));

        chooseFromMoreOptions(row(feed(activity), "Count to ten"), activity.getString(R.string.prompts_options_pin_to_top));
        // Pinning a second prompt asks first; the dialog's Continue button is matched by its
        // literal text.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continue") != null);
        pressInLatestDialog("Continue");
        idleUntil(() -> names(feed(activity)).equals(List.of("Count to ten", "Draw a cat")));
        // Only one prompt stays pinned: the earlier one loses its pin.
        assertFalse(cat.isPinned);
    }

    @Test
    public void teacherFilesAnActivityInAFolderAndFiltersTheFeedByIt() throws Exception {
        backend.setFeatureFlag("filter-activity-feed-in-folders", true);
        // The flag is set both on the backend and in the local FeatureFlagManager, so the app sees
        // it on whether it reads local flags or fetches them.
        FeatureFlagManager.getInstance().updateFeatureFlags(Map.of("filter-activity-feed-in-folders", true));
        Tag maths = backend.addTag(room, "Maths");
        Prompt count = prompt("Count to ten", 2);
        prompt("Draw a cat", 1);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        ClassMainActivity activity = openActivitiesTab(2);

        chooseFromMoreOptions(row(feed(activity), "Count to ten"), activity.getString(R.string.prompts_options_edit_folders));
        idleUntil(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Maths") != null);
        ((View) withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Maths").getParent()).performClick();
        pressInLatestDialog(activity.getString(R.string.done));
        // count.tags is the backend's record of the prompt's folders.
        idleUntil(() -> count.tags.findObjectById(maths.tagId) != null);

        activity.findViewById(R.id.prompts_feed_filter_header_layout).findViewById(R.id.filter_class_bar).performClick();
        idleUntil(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Maths") != null);
        AbsListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // The folder filter opens from the header's class bar; list position 0 filters the feed to
        // Maths, leaving only "Count to ten".
        folders.performItemClick(null, 0, 0);
        idleUntil(() -> names(feed(activity)).equals(List.of("Count to ten")));
    }

    @Test
    public void studentWithADraftResponseFinishesIt() throws Exception {
        Prompt cat = prompt("Draw a cat", 1);
        Item draft = response(cat, sam, false);
        // Marking the response a draft turns the row's button into the finish-response action,
        // which opens the composer.
        draft.isDraft = true;
        signInOnActivitiesTab(sam, Session.SessionType.STUDENT);
        ClassMainActivity activity = openActivitiesTab(1);

        View finish = row(feed(activity), "Draw a cat").findViewById(R.id.large_respond_button);
        assertEquals(activity.getString(R.string.prompts_response_status_finish_response), ((TextView) finish).getText().toString());
        finish.performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // the draft opens in the composer to be finished
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeItemActivity.class.getName(), started.getComponent().getClassName());
        // The draft travels as a Serializable DraftItem with the same itemId.
        assertEquals(draft.itemId, ((DraftItem) started.getSerializableExtra("DRAFT_ITEM")).itemId);

        // finished, the response comes back to the tab, which no longer lists the activity as needing one
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, started).setup().get();
        done(compose);
        idleUntil(compose::isFinishing);
        shadowOf(activity).receiveResult(started, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        idleUntil(() -> feed(activity).getAdapter().getItemCount() == 0);
    }

    @Test
    public void detailsScreenRejectsTheResponseTheItemScreenRemoved() throws Exception {
        Prompt cat = prompt("Draw a cat", 1);
        Item samsAnswer = response(cat, sam, false);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        // Builds the details intent from a bare Activity with the app's own helper in
        // DETAIL_EDIT_RESPOND mode, skipping the feed.
        Intent details = PromptViewUtils.getPromptDetailsIntentForActivity(Robolectric.buildActivity(Activity.class).get(), cat,
                PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND, true);
        PromptDetailsActivity activity = Robolectric.buildActivity(PromptDetailsActivity.class, details).setup().get();
        RecyclerView grid = activity.findViewById(R.id.prompt_responses_recycler_view);
        // Each response cell shows the student's name together with a status text; this one is the
        // awaiting-approval status.
        String waiting = activity.getString(R.string.prompt_response_cell_text, sam.getDisplayName(), activity.getString(R.string.prompt_response_awaiting_approval));
        idleUntil(() -> withText(grid, waiting) != null);

        ((View) withText(grid, waiting).getParent()).performClick();
        Intent itemScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(samsAnswer.itemId, itemScreen.getStringExtra("ITEM_ID_KEY"));
        // Hands back result code 100 with the removed item under DELETED_ITEM_KEY; the cell must
        // then show the no-response text.
        shadowOf(activity).receiveResult(itemScreen, 100, new Intent().putExtra(Constants.DELETED_ITEM_KEY, samsAnswer));
        String none = activity.getString(R.string.prompt_response_cell_text, sam.getDisplayName(), activity.getString(R.string.prompt_response_none));
        idleUntil(() -> withText(grid, none) != null);
    }

    @Test
    @Config(qualifiers = "land")
    public void calendarCountsTheMonthsActivitiesAndListsOneDay() throws Exception {
        backend.setFeatureFlag("filter-activity-feed-in-folders", true);
        backend.setFeatureFlag("activity-calendar", true);
        FeatureFlagManager.getInstance().updateFeatureFlags(Map.of("filter-activity-feed-in-folders", true, "activity-calendar", true));
        prompt("Draw a cat", 0);
        prompt("Count to ten", 0);
        // Today has two prompts; the third is 40 days back, more than any month's length.
        prompt("Old poem", 40);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        ClassMainActivity activity = openActivitiesTab(3);

        activity.findViewById(R.id.prompts_feed_filter_header_layout).findViewById(R.id.switcher_calendar_button).performClick();
        // A counted day cell shows the day of month, a line break and the count; e.g. on the 14th
        // with two prompts it reads "14\n2 activities".
        String today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "\n2 activities";
        idleUntil(() -> withText(activity.findViewById(R.id.calendar_view), today) != null);
        // the older activity is in another month: no other day shows a count
        List<String> counted = new ArrayList<>();
        // Gathers every shown day text that contains a line break, so a count on any other day
        // would show up here.
        collectCounts(activity.findViewById(R.id.calendar_view), counted);
        assertEquals(List.of(today), counted);

        ((View) withText(activity.findViewById(R.id.calendar_view), today).getParent()).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && gridNames().size() == 2);
        // Compared as sets, since the test does not fix the grid's order.
        assertEquals(Set.of("Draw a cat", "Count to ten"), new HashSet<>(gridNames()));
    }

    @Test
    @Config(qualifiers = "land")
    public void journalCalendarCountsTheClassPostsAndListsOneDay() throws Exception {
        // Kim's post tags Kim; with the seeded post by Sam, today has two items.
        backend.addItem(room, kim, "Kim's post").peopleTags.addObject(kim);
        prompt("Draw a cat", 1);
        signInOnActivitiesTab(teacher, Session.SessionType.TEACHER);
        // Switches to the journal menu, so the class home opens the feed tab with its own filter
        // header.
        Session.getInstance().setMenuType(Session.MenuType.FEED, false);
        ClassMainActivity activity = Robolectric.buildActivity(ClassMainActivity.class).setup().get();
        idleUntil(() -> activity.findViewById(R.id.feed_filter_header) != null);

        activity.findViewById(R.id.feed_filter_header).findViewById(R.id.switcher_calendar_button).performClick();
        // Same cell format as the activities calendar, counted in items.
        String today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "\n2 items";
        idleUntil(() -> activity.findViewById(R.id.calendar_view) != null && withText(activity.findViewById(R.id.calendar_view), today) != null);

        ((View) withText(activity.findViewById(R.id.calendar_view), today).getParent()).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && gridNames().size() == 2);
        // each post is named by who it tags: the first post tags no one
        assertEquals(Set.of("", kim.getDisplayName()), new HashSet<>(gridNames()));
    }

    /** The texts of the shown calendar days that carry a count. */
    private static void collectCounts(View root, List<String> out) {
        // A day text is a direct child of a CalendarCellView; only days with a count contain a
        // line break.
        if (root.getParent() instanceof CalendarCellView && root.isShown() && ((TextView) root).getText().toString().contains("\n")) {
            out.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            collectCounts(((ViewGroup) root).getChildAt(i), out);
        }
    }

    /** The names the latest dialog's day grid shows. */
    private static List<String> gridNames() {
        // Callers check that a dialog exists first, since this reads the latest dialog directly.
        // The list stays empty until the grid is present and reads only its laid-out children.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        }
        return out;
    }
}
