/*
 * Drives ClassMainActivity, the screens it opens and SkillsItemFeedActivity as a signed-in teacher
 * of one class with one student, against the test backend. Posts are seeded before openHome, each
 * one a minute newer than the one before, so the journal order is known. The helpers read the
 * list's visible rows by their feed_item_text and press views by the text they show. Started
 * screens are built from the intents the home recorded, and their results are handed back with
 * receiveResult. The tests change backend objects directly and check both the rows shown and those
 * objects.
 */
package seesaw.shadowpuppet.co.seesaw.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.skills.SkillsItemFeedActivity;
import seesaw.shadowpuppet.co.seesaw.messaging.MessagingWebViewActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAssessment;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The class home as a teacher uses it: the journal and its pages, moderation, what a post's menu
 * does, comments, and the screens the journal opens (a post, the skill feed, the 1-up viewer).
 */
public class ClassHomeTest extends LegacyAppTest {
    private Person teacher;
    private MCClass room;
    private Person student;
    /**
     * Replaced by each openHome call, so a test that reopens the home afterwards works with the
     * new instance.
     */
    private ClassMainActivity home;
    /**
     * The journal's ListView. The skill-feed test points it at that screen's own list so
     * shownPosts and row work there.
     */
    private ListView list;
    /**
     * How many posts this test has made, used to give each new post a later createDate.
     */
    private int posted;

    @Before
    public void seed() {
        // The teacher whom the failed-load test removes from the class.
        teacher = backend.addTeacher("Ada", "Lovelace", "ada@example.com", "secret");
        room = backend.addClass("Room 4", teacher);
        student = backend.addStudent(room, "Sam", "Lee");
    }

    /** A student's post, a minute newer than the one before. */
    private Item post(String text) {
        Item item = backend.addItem(room, student, text);
        // Adds 60 times the count of earlier posts to createDate: the first post gets +0, the
        // second +60 and the third +120. posted is incremented after it is read.
        item.createDate += 60 * posted++;
        return item;
    }

    private void openHome() {
        // Signs in only when no one is signed in, so a reopened home or a test that signed in
        // first keeps its session.
        if (Session.getInstance().getPerson() == null) {
            signIn(teacher, Session.SessionType.TEACHER);
        }
        home = Robolectric.buildActivity(ClassMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClassMainActivity.class)).setup().get();
        // Taken after setup, so it is the list of the home just built.
        list = home.findViewById(R.id.items_list_view);
    }

    /** The texts of the feed's post rows as the list shows them, top to bottom. */
    private List<String> shownPosts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows that have been laid out are children, so posts scrolled off the screen are
            // absent. Rows without feed_item_text, such as the error row, are skipped.
            TextView text = list.getChildAt(i).findViewById(R.id.feed_item_text);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The list's row that shows the post. */
    private View row(String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.feed_item_text);
            if (shown != null && text.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test with the text it looked for, instead of returning null to a findViewById
        // call chain.
        throw new AssertionError("no row shows " + text);
    }

    /** Presses the view under root that shows the text. */
    private static void press(View root, String text) {
        View found = find(root, text);
        assertNotNull("nothing shows " + text, found);
        found.performClick();
    }

    private static void pressInDialog(String text) {
        // Assumes the latest dialog is the one the previous step opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        press(dialog.getWindow().getDecorView(), text);
    }

    private static void chooseInMenu(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction returns false when the menu has no item with this id, which
        // fails the assertion.
        assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
    }

    @Test
    public void teacherSeesTheClassJournalNewestFirst() throws Exception {
        post("My volcano");
        post("My poem");
        openHome();
        idleUntil(() -> shownPosts().size() == 2);
        // The newer post, My poem, comes first even though it was added second.
        assertEquals(List.of("My poem", "My volcano"), shownPosts());
    }

    @Test
    public void anEmptyJournalOffersTheActivityLibrary() throws Exception {
        openHome();
        String button = home.getString(R.string.empty_state_browse_activities);
        // The empty-state button appears only after the empty feed has loaded.
        idleUntil(() -> find(home.getWindow().getDecorView(), button) != null);
        press(home.getWindow().getDecorView(), button);
        // The activity library is started for a result.
        assertEquals(PromptLibraryActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pickingAnotherClassInTheDrawerShowsItsJournal() throws Exception {
        post("My volcano");
        MCClass science = backend.addClass("Science", teacher);
        backend.addItem(science, backend.addStudent(science, "Kim", "Park"), "My circuit");
        openHome();
        idleUntil(() -> shownPosts().equals(List.of("My volcano")));
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer was opened without animation, so only the class list's own load needs waiting
        // for.
        idleUntil(() -> find(home.findViewById(R.id.navigation_drawer_list), "Science") != null);
        press(home.findViewById(R.id.navigation_drawer_list), "Science");
        idleUntil(() -> shownPosts().equals(List.of("My circuit")));
        // Picking a class also changes the session's current class, not only the list.
        assertEquals(science.classId, Session.getInstance().getClassObject().classId);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        for (int i = 0; i < 25; i++) {
            post("Post " + i);
        }
        openHome();
        // The first load stops at 21 entries. Selecting entry 20 brings the list to its end, which
        // loads the rest for 25 in all.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        list.setSelection(20);
        idleUntil(() -> list.getAdapter().getCount() == 25);
        list.setSelection(24);
        // Post 0 is the oldest, so it only shows once the list has scrolled to the last entry.
        idleUntil(() -> shownPosts().contains("Post 0"));
    }

    @Test
    public void likingAPostTellsTheBackend() throws Exception {
        Item volcano = post("My volcano");
        openHome();
        idleUntil(() -> shownPosts().size() == 1);
        row("My volcano").findViewById(R.id.feed_item_like_button).performClick();
        // The like button's text for one like, from the feed_item_liked string with a count of 1.
        String liked = home.getString(R.string.feed_item_liked, 1);
        idleUntil(() -> liked.equals(((TextView) row("My volcano").findViewById(R.id.feed_item_like_button)).getText().toString()));
        // The backend's item records the teacher in likeBy.
        assertNotNull(volcano.likeBy.findObjectById(teacher.personId));
    }

    @Test
    public void teacherApprovesOnePostAndSendsAnotherBack() throws Exception {
        Item volcano = post("My volcano");
        // Unapproved posts are held for review instead of shown in the journal.
        volcano.setApproved(false);
        Item poem = post("My poem");
        poem.setApproved(false);
        openHome();
        // the journal shows approved posts; the footer offers the two waiting
        idleUntil(() -> home.findViewById(R.id.review_posts_button).isShown());
        assertTrue(shownPosts().isEmpty());
        home.findViewById(R.id.review_posts_button).performClick();
        idleUntil(() -> shownPosts().size() == 2);

        row("My volcano").findViewById(R.id.feed_item_approve_button).performClick();
        // Approving one post removes it from the review list while the other stays.
        idleUntil(() -> volcano.isApproved() && shownPosts().equals(List.of("My poem")));

        row("My poem").findViewById(R.id.feed_item_send_back_button).performClick();
        // Send back opens the Plus promo for a result instead of acting right away.
        Intent promo = shadowOf(home).getNextStartedActivityForResult().intent;
        // sending back is a Plus feature: the teacher starts Plus on the promo, which hands the row back
        assertEquals(PlusPromoActivity.DisplayContentType.SEND_BACK, promo.getSerializableExtra("promoDisplayContentType"));
        // The promo's own intent is returned as the result data with PLUS_STARTED_RESULT. After
        // that the poem becomes a draft and leaves the list.
        shadowOf(home).receiveResult(promo, PlusPromoActivity.PLUS_STARTED_RESULT, promo);
        idleUntil(() -> poem.isDraft && shownPosts().isEmpty());
    }

    @Test
    public void teacherPinsOnePostAndDeletesAnother() throws Exception {
        Item volcano = post("My volcano");
        post("My poem");
        openHome();
        idleUntil(() -> shownPosts().size() == 2);

        row("My volcano").findViewById(R.id.feed_item_more_button).performClick();
        chooseInMenu(R.id.action_feed_item_pin_item);
        // The pin puts the older volcano above the poem and shows its pinned label.
        idleUntil(() -> volcano.isPinned && shownPosts().get(0).equals("My volcano"));
        assertEquals(View.VISIBLE, row("My volcano").findViewById(R.id.feed_item_pinned_label).getVisibility());

        row("My poem").findViewById(R.id.feed_item_more_button).performClick();
        chooseInMenu(R.id.action_feed_item_delete_item);
        // Deleting needs confirming in a dialog.
        pressInDialog("Delete");
        idleUntil(() -> shownPosts().equals(List.of("My volcano")));
        // the backend holds the change: the home opened again shows the same
        openHome();
        idleUntil(() -> shownPosts().equals(List.of("My volcano")));
    }

    @Test
    public void aFailedLoadShowsItsErrorAndRetries() throws Exception {
        post("My volcano");
        // Signed in before the teacher list changes, so openHome does not sign in again.
        signIn(teacher, Session.SessionType.TEACHER);
        // a co-teacher took Ada out of the class meanwhile
        room.teachers.removeObjectById(teacher.personId);
        openHome();
        // A failed load shows a single row, a bare TextView holding the error and no
        // feed_item_text.
        idleUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.feed_item_text) == null);
        TextView error = (TextView) list.getChildAt(0);
        assertTrue(error.getText().toString().contains("You are no longer a member of this class."));

        // Membership is restored, then clicking the error row loads the journal again.
        room.teachers.addObject(teacher);
        list.performItemClick(error, 0, 0);
        idleUntil(() -> shownPosts().size() == 1);
    }

    @Test
    public void teacherCommentsOnAPost() throws Exception {
        Item volcano = post("My volcano");
        openHome();
        idleUntil(() -> shownPosts().size() == 1);
        row("My volcano").findViewById(R.id.feed_item_comment_button).performClick();

        // The comment button opens the comments screen for a result.
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        CommentsAndPrivateNotesActivity comments = Robolectric.buildActivity(CommentsAndPrivateNotesActivity.class, opened).setup().get();
        View screen = comments.getWindow().getDecorView();
        idleUntil(() -> find(screen, "My volcano") != null);
        ((EditText) comments.findViewById(R.id.new_comment_edit_text)).setText("Great work!");
        comments.findViewById(R.id.post_comment_button).performClick();
        idleUntil(() -> volcano.comments.size() == 1 && find(screen, "Great work!") != null);
        // The comment is stored on the backend's item, with the teacher as its author.
        assertEquals(teacher.personId, volcano.comments.get(0).person.personId);

        // back on the journal the post counts its comment
        comments.finish();
        // The comments screen's result is handed to the home by hand, as Robolectric does not send
        // it back.
        shadowOf(home).receiveResult(opened, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        // The comment button's text for one comment, from the feed_item_comments string with a
        // count of 1.
        String counted = home.getString(R.string.feed_item_comments, 1);
        idleUntil(() -> counted.equals(((TextView) row("My volcano").findViewById(R.id.feed_item_comment_button)).getText().toString()));
    }

    @Test
    public void teacherApprovesAllWaitingPostsFromTheFooter() throws Exception {
        Item volcano = post("My volcano");
        volcano.setApproved(false);
        Item poem = post("My poem");
        poem.setApproved(false);
        openHome();
        idleUntil(() -> home.findViewById(R.id.review_posts_button).isShown());
        home.findViewById(R.id.review_posts_button).performClick();
        // The approve-all button appears with review mode once the two waiting posts have loaded.
        idleUntil(() -> home.findViewById(R.id.approve_posts_button).isShown() && shownPosts().size() == 2);
        home.findViewById(R.id.approve_posts_button).performClick();
        // Approving all needs confirming.
        pressInDialog("Approve");
        idleUntil(() -> volcano.isApproved() && poem.isApproved() && shownPosts().isEmpty());
        // With nothing left waiting, the review footer is hidden.
        assertFalse(home.findViewById(R.id.unapproved_posts_layout).isShown());
    }

    @Test
    public void teacherApprovesAStudentsWaitingComment() throws Exception {
        Item volcano = post("My volcano");
        // A student's comment on the post, not yet approved, attached directly to the backend's
        // item.
        Comment waiting = new Comment("Nice!", student, false);
        waiting.itemId = volcano.itemId;
        volcano.comments.addObject(waiting);
        openHome();
        idleUntil(() -> home.findViewById(R.id.review_posts_button).isShown());
        home.findViewById(R.id.review_posts_button).performClick();
        // the waiting posts' feed shows the comment as a row of its own
        idleUntil(() -> list.getChildCount() == 1 && find(list, "Nice!") != null);
        list.getChildAt(0).findViewById(R.id.feed_item_approve_button).performClick();
        // Approving the comment empties the review feed.
        idleUntil(() -> waiting.isApproved && list.getChildCount() == 0);
    }

    @Test
    public void pinningWhileAnotherPostIsPinnedAsksFirst() throws Exception {
        Item volcano = post("My volcano");
        Item poem = post("My poem");
        // The poem is pinned already, so it shows first although both are plain posts.
        poem.isPinned = true;
        openHome();
        idleUntil(() -> shownPosts().equals(List.of("My poem", "My volcano")));
        row("My volcano").findViewById(R.id.feed_item_more_button).performClick();
        chooseInMenu(R.id.action_feed_item_pin_item);
        // the server warns that the other pin goes; continuing pins this one instead
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continue") != null);
        // Nothing changes until the teacher presses Continue.
        assertFalse(volcano.isPinned);
        pressInDialog("Continue");
        // Only one post stays pinned: the volcano moves up and the poem loses its pin and its
        // label.
        idleUntil(() -> volcano.isPinned && !poem.isPinned && shownPosts().equals(List.of("My volcano", "My poem")));
        assertEquals(View.GONE, row("My poem").findViewById(R.id.feed_item_pinned_label).getVisibility());
    }

    @Test
    public void aPostDeletedOnItsOwnScreenLeavesTheJournal() throws Exception {
        post("My volcano");
        post("My poem");
        openHome();
        idleUntil(() -> shownPosts().size() == 2);
        // Clicking the row opens ItemActivity for a result, showing that post.
        list.performItemClick(row("My poem"), list.indexOfChild(row("My poem")), 0);
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        ItemActivity screen = Robolectric.buildActivity(ItemActivity.class, opened).setup().get();
        assertEquals("My poem", ((TextView) screen.findViewById(R.id.feed_item_text)).getText().toString());

        screen.findViewById(R.id.feed_item_more_button).performClick();
        chooseInMenu(R.id.action_feed_item_delete_item);
        pressInDialog("Delete");
        // The item screen finishes on delete and leaves the change to the caller.
        assertTrue(screen.isFinishing());
        // the journal carries the deletion out
        shadowOf(home).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idleUntil(() -> shownPosts().equals(List.of("My volcano")));
        // Reopening the home confirms the backend no longer has the post.
        openHome();
        idleUntil(() -> shownPosts().equals(List.of("My volcano")));
    }

    @Test
    public void theSkillFeedShowsAStudentsPostsRatedForTheSkill() throws Exception {
        Item volcano = post("My volcano");
        // Only the volcano carries a Counting assessment, scored 3, so the feed for that skill and
        // student shows it alone.
        volcano.assessments = new APIObjectList<>();
        ItemAssessment counting = new ItemAssessment();
        counting.name = "Counting";
        counting.score = 3;
        volcano.assessments.addObject(counting);
        post("My poem");
        // Signed in here because no home is opened to do it.
        signIn(teacher, Session.SessionType.TEACHER);
        SkillsResponse.Skill skill = new SkillsResponse.Skill();
        skill.skillId = "skill-1";
        skill.displayName = "Counting";
        SkillsResponse.SkillPerson person = new SkillsResponse.SkillPerson();
        person.personId = student.personId;
        person.displayName = student.displayName;

        // The intent comes from the activity's own factory method, built from the skill and the
        // person.
        SkillsItemFeedActivity screen = Robolectric.buildActivity(SkillsItemFeedActivity.class,
                SkillsItemFeedActivity.getIntent(RuntimeEnvironment.getApplication(), skill, person)).setup().get();
        list = screen.findViewById(R.id.items_list_view);
        idleUntil(() -> shownPosts().equals(List.of("My volcano")));
        assertEquals("Counting", ((TextView) screen.findViewById(R.id.skill_name)).getText().toString());
    }

    @Test
    public void teacherSavesAPhotoPostToTheDevice() throws Exception {
        Item photo = post("At the beach");
        photo.type = "image";
        photo.imageUrls = new HashMap<>();
        photo.imageUrls.put("original", "http://127.0.0.1:7998/uploads/beach.jpg");
        // Storage permission is granted up front, so saving queues the download without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openHome();
        idleUntil(() -> shownPosts().size() == 1);
        row("At the beach").findViewById(R.id.feed_item_more_button).performClick();
        chooseInMenu(R.id.action_feed_item_share_item);
        // Picks the third entry of the share dialog for this image post, which queues the
        // download.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, for the original-size image URL.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://127.0.0.1:7998/uploads/beach.jpg", shadowOf(request).getUri().toString());

        // once saved, the photo's file is handed to the media scanner
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast names download id 0, which the test takes to be the request
        // just queued.
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(sent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(sent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())).findFirst().get();
        // The scan broadcast's data is the download's destination URI.
        assertEquals(shadowOf(request).getDestination(), scan.getData());
    }

    @Test
    public void editingAPostsCaptionKeepsItsStudentsAndFolders() throws Exception {
        Item volcano = post("My volcano");
        // A student tag and a folder tag, to check that an edit of the text keeps both.
        volcano.peopleTags.addObject(student);
        volcano.tags.addObject(backend.addTag(room, "Science"));
        openHome();
        idleUntil(() -> shownPosts().size() == 1);
        row("My volcano").findViewById(R.id.feed_item_more_button).performClick();
        chooseInMenu(R.id.action_feed_item_edit_item);
        // Edit starts ComposeItemActivity, so the test waits until the home has started a screen.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        ComposeItemActivity edit = Robolectric.buildActivity(ComposeItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.compose_item_text)).setText("My big volcano");
        done(edit);
        idleUntil(edit::isFinishing);
        // The backend's item holds the new text along with its earlier student and folder.
        assertEquals("My big volcano", volcano.text);
        assertEquals(student.personId, volcano.peopleTags.objects.get(0).personId);
        assertEquals("Science", volcano.tags.objects.get(0).tagName);
    }

    @Test
    public void aPostsShareMenuCopiesItsLinkAndEmbedCodeAndSharesTheLink() throws Exception {
        Item volcano = post("My volcano");
        openHome();
        idleUntil(() -> shownPosts().size() == 1);
        ClipboardManager clipboard = home.getSystemService(ClipboardManager.class);
        List<String> shared = new ArrayList<>();
        // Copy Link, Copy Embed Code, Share with other Apps
        for (int option = 0; option < 3; option++) {
            row("My volcano").findViewById(R.id.feed_item_more_button).performClick();
            chooseInMenu(R.id.action_feed_item_share_item);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
            // The first two options put text on the clipboard. The third starts a chooser, whose
            // wrapped intent carries the text in EXTRA_TEXT.
            shared.add(option < 2 ? clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                    : shadowOf(home).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        }
        // The expected link is the redirect path plus the item's id.
        String link = "http://127.0.0.1:7998/app_redirect/item/" + volcano.itemId;
        assertEquals(List.of(link, "<iframe src=\"" + link + "\"></iframe>", "View Seesaw item " + link), shared);
    }

    @Test
    public void aTeacherGrantedMessagingSeesTheUnreadBadgeAndOpensItFromTheHomesButton() throws Exception {
        // Messaging appears on the home only for a teacher it is granted to.
        backend.grantMessaging(teacher);
        backend.addConversation(room, "Trip", "Bring a coat", teacher, student);
        openHome();
        ViewGroup buttons = home.findViewById(R.id.left_container);
        // With messaging granted, the left toolbar holds one button, whose badge shows the count
        // of unread conversations.
        idleUntil(() -> buttons.getChildCount() == 1 && buttons.getChildAt(0).findViewById(R.id.toolbar_button_badge_view).isShown());
        assertEquals("1", ((TextView) buttons.getChildAt(0).findViewById(R.id.toolbar_button_badge_view)).getText().toString());
        buttons.getChildAt(0).performClick();
        // That button opens MessagingWebViewActivity for a result.
        assertEquals(MessagingWebViewActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aMultiPagePostOpensInTheOneUpViewer() throws Exception {
        Item book = post("My book");
        book.type = "collection";
        book.collectionPages = new APIObjectList<>();
        for (String caption : new String[]{"Cover", "The end"}) {
            CollectionItemPage page = new CollectionItemPage();
            page.caption = caption;
            book.collectionPages.addObject(page);
        }
        // The page count is set to 2, matching the two pages, and the viewer's reply is checked
        // for num_pages 2.
        book.numCollectionPages = 2;
        openHome();
        idleUntil(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ItemActivity screen = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();

        WebView viewer = screen.findViewById(R.id.item_one_up_web_view);
        // The one-up viewer loads its bundled HTML page from the app's assets.
        assertEquals("file:///android_asset/android_1up.html", shadowOf(viewer).getLastLoadedUrl());
        Object bridge = shadowOf(viewer).getJavascriptInterface("androidBridge");
        // the page asks for the post through the bridge the viewer registered
        Method send = bridge.getClass().getMethod("processMobile1upMessage", String.class);
        send.setAccessible(true);
        // A requestOneUpData message with id m0, in the form the page sends.
        send.invoke(bridge, "{\"messageId\":\"m0\",\"action\":\"requestOneUpData\"}");
        idleUntil(() -> shadowOf(viewer).getLastEvaluatedJavascript() != null);
        String reply = shadowOf(viewer).getLastEvaluatedJavascript();
        // The reply is evaluated back into the page as a respond call for m0, carrying the page
        // count and the last page's caption.
        assertTrue(reply, reply.startsWith("nativeBridge.respond(\"m0\", ") && reply.contains("\"num_pages\":2") && reply.contains("The end"));
    }
}
