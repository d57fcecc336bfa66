/*
 * Exercises FamilyMainActivity for a signed-in parent linked only to Ada. Each test opens the home
 * as the welcome screen starts it, then works the drawer, the tabs, the journals list, the folder
 * picker and the badges. Results from screens the home starts are handed back with receiveResult.
 * Adding a child goes through the barcode scanner: a student's code links the child after Confirm,
 * while a class code only sends a request, so the journals list keeps just Ada.
 */
package seesaw.shadowpuppet.co.seesaw.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountChooseChildActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.family.feed.view.FamilyFolderSelectorActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMRegistrationService;

/** J04, J06 and J35: a signed-in parent of Ada uses the family home. */
public class FamilyHomeTest extends FamilyAppTest {
    private Person mParent;

    @Before
    public void signInAdasParent() {
        // Only Ada is linked, so the journals list starts with one child.
        mParent = backend.addParent("Pat", "Parent", "pat@example.com", "pw");
        backend.linkChild(mParent, mAda);
        signIn(mParent, Session.SessionType.PARENT);
        // the badge counts are kept in a singleton, which outlives the app of one test
        FamilyNotificationCountManager.getInstance().updateFamTotalUnseenItemsCount(0, false);
        FamilyNotificationCountManager.getInstance().updateTotalUnreadConversationMessagesCount(0, false, null);
    }

    @Test
    public void aSecondChildIsAddedFromTheDrawer() throws Exception {
        FamilyMainActivity home = openHome();
        openDrawer(home);
        click(home.findViewById(R.id.navigation_drawer_list), "Add Child");
        CreateParentAccountBarcodeScannerActivity scanner = start(CreateParentAccountBarcodeScannerActivity.class, home);
        // Bob's own student code, unlike the class code in the next test, links him once Confirm
        // is pressed.
        scanner.onQRCodeRead(backend.qrCode(mBob.personId), null);
        clickInDialog("Confirm");
        idleUntil(scanner::isFinishing);
        // Passes the scanner's result code and intent to the home, as Android would deliver them
        // when the scanner finishes.
        shadowOf(home).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // Tab 1 is Journals, and both children must now be listed.
        tab(home, 1).view.performClick();
        idleUntil(() -> shows(home.findViewById(R.id.family_journals_list), "Bob Babbage"));
        assertTrue(shows(home.findViewById(R.id.family_journals_list), "Ada Lovelace"));
    }

    @Test
    public void aChildPickedByTheClassCodeWaitsForTheTeacher() throws Exception {
        FamilyMainActivity home = openHome();
        openDrawer(home);
        click(home.findViewById(R.id.navigation_drawer_list), "Add Child");
        CreateParentAccountBarcodeScannerActivity scanner = start(CreateParentAccountBarcodeScannerActivity.class, home);
        // By the class code Bob is only requested, so the OK dialog finishes the chooser with no
        // ADDED_CHILD extra.
        CreateParentAccountChooseChildActivity chooser = requestBobByTheClassCode(scanner);
        clickInDialog("OK");
        assertTrue(chooser.isFinishing());
        assertFalse(shadowOf(chooser).getResultIntent().hasExtra(CreateParentAccountChooseChildActivity.ADDED_CHILD));
        // Results are passed back in the order screens close: the chooser's goes to the scanner,
        // which finishes, then the scanner's goes to the home.
        shadowOf(scanner).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertTrue(scanner.isFinishing());
        shadowOf(home).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        tab(home, 1).view.performClick();
        assertTrue(shows(home.findViewById(R.id.family_journals_list), "Ada Lovelace"));
        // Bob stays out of the list because the request is still waiting.
        assertFalse(shows(home.findViewById(R.id.family_journals_list), "Bob Babbage"));
    }

    @Test
    public void theTabsSwitchPagesAndBackReturnsHomeThenLeaves() {
        FamilyMainActivity home = openHome();
        TextView title = home.findViewById(R.id.titleViewText);
        assertEquals("Home", title.getText().toString());
        // Clicking tab 1 moves the pager to page 1 and changes the title to the page's name.
        tab(home, 1).view.performClick();
        assertEquals(1, home.getTabViewPager().getCurrentItem());
        assertEquals("Journals", title.getText().toString());

        // Back on any page other than 0 returns to Home instead of leaving; only a second back
        // press, made on Home, finishes the activity.
        home.onBackPressed();
        assertEquals(0, home.getTabViewPager().getCurrentItem());
        assertEquals("Home", title.getText().toString());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aChildsJournalIsFilteredToAClassFolderUntilTheParentGoesBack() throws Exception {
        // A class tag, which the folder selector later lists as the folder Math.
        backend.addTag(mClass, "Math");
        FamilyMainActivity home = openHome();
        tab(home, 1).view.performClick();
        View journals = home.findViewById(R.id.family_journals_list);
        idleUntil(() -> shows(journals, "Ada Lovelace"));
        // Picking Ada and then her class Room 4 shows that class's journal, whose filter bar opens
        // the folder selector.
        click(journals, "Ada Lovelace");
        click(journals, "Room 4");
        home.findViewById(R.id.family_journals_journal_container).findViewById(R.id.filter_class_bar).performClick();
        FamilyFolderSelectorActivity folders = start(FamilyFolderSelectorActivity.class, home);
        View folderList = folders.findViewById(R.id.basic_toolbar_recyclerview_rv);
        idleUntil(() -> shows(folderList, "Math"));
        click(folderList, "Math");
        assertTrue(folders.isFinishing());
        // The chosen folder is kept in the session's feed filters, which the home reads.
        assertEquals("Math", Session.getInstance().getFeedFilters().getJournalFeedTag().tagName);

        // The first back clears the folder filter and stays on Room 4; the second goes back to the
        // list of children.
        home.onBackPressed();
        assertNull(Session.getInstance().getFeedFilters().getJournalFeedTag());
        assertTrue(shows(journals, "Room 4"));
        home.onBackPressed();
        assertTrue(shows(journals, "Ada Lovelace"));
    }

    @Test
    public void theInboxTabShowsUnseenNotificationsAndAsksForAnUpdateWhenMessagingMoved() throws Exception {
        backend.addNotification(mParent, "app_redirect/parent/notifications", "Room 4 has a new post");
        // With this flag on, opening the inbox tab brings up the dialog asking for an update.
        backend.setFeatureFlag("enable-reloaded-messaging-upgrade-ui", true);
        FamilyMainActivity home = openHome();
        TextView inboxBadge = tab(home, 2).getCustomView().findViewById(R.id.view_tablayout_tab_badge);
        idleUntil(() -> inboxBadge.getVisibility() == View.VISIBLE);
        // One unseen notification gives the Inbox tab (index 2) a badge of 1, while the Home tab's
        // badge stays hidden.
        assertEquals("1", inboxBadge.getText().toString());
        assertEquals(View.GONE, tab(home, 0).getCustomView().findViewById(R.id.view_tablayout_tab_badge).getVisibility());

        tab(home, 2).view.performClick();
        assertEquals("Inbox", ((TextView) home.findViewById(R.id.titleViewText)).getText().toString());
        idleUntil(() -> dialogShowing(home.getString(R.string.update_reloaded_messaging_dialog_message)));
    }

    @Test
    public void theHomeBadgeCountsPostsSinceTheChildsJournalWasLoadedAndTheInboxBadgeUnreadConversations() throws Exception {
        // Two posts by Ada and one by Bob, who is not this parent's child, so the Home badge
        // should read 2.
        backend.addItem(mClass, mAda, "My volcano");
        backend.addItem(mClass, mAda, "My poem");
        backend.addItem(mClass, mBob, "Bob's kite");
        // One conversation with the parent gives the Inbox badge 1.
        backend.addConversation(mClass, "Room 4", "Bring a hat tomorrow", mParent);
        FamilyMainActivity home = openHome();
        TextView homeBadge = tab(home, 0).getCustomView().findViewById(R.id.view_tablayout_tab_badge);
        TextView inboxBadge = tab(home, 2).getCustomView().findViewById(R.id.view_tablayout_tab_badge);
        // Both badges fill in after their loads, so the wait covers visibility and the home count
        // together.
        idleUntil(() -> homeBadge.getVisibility() == View.VISIBLE && inboxBadge.getVisibility() == View.VISIBLE && "2".contentEquals(homeBadge.getText()));
        assertEquals("1", inboxBadge.getText().toString());

        tab(home, 1).view.performClick();
        View journals = home.findViewById(R.id.family_journals_list);
        idleUntil(() -> shows(journals, "Ada Lovelace"));
        click(journals, "Ada Lovelace");
        click(journals, "Room 4");
        // Waits until Ada's journal has loaded her posts. A home opened after that hides its Home
        // badge, while the Inbox badge, which counts conversations, stays visible.
        idleUntil(() -> shows(home.findViewById(R.id.family_journals_journal_container), "My volcano"));
        FamilyMainActivity again = openHome();
        View againBadge = tab(again, 0).getCustomView().findViewById(R.id.view_tablayout_tab_badge);
        idleUntil(() -> againBadge.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab(again, 2).getCustomView().findViewById(R.id.view_tablayout_tab_badge).getVisibility());
    }

    @Test
    public void theHomeRegistersThePushTokenAndWalksANewAccountThroughOnce() throws Exception {
        // JobIntentService keeps the job scheduler of the first app it met (another test's)
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        // as the sign-up stores it
        AppConfig.getInstance().storeShouldShowNewFamilyUserWalkthrough(true);
        // The first home shows the walkthrough, since the flag was stored above.
        openHome();
        clickInDialog("Got it");
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Once the dialog is dismissed, the test waits for a scheduled job, and the first one must
        // target FCMRegistrationService.
        idleUntil(() -> !jobs.getAllPendingJobs().isEmpty());
        assertEquals(FCMRegistrationService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // A second home does not show the walkthrough again.
        openHome();
        assertFalse(dialogShowing("Got it"));
    }

    /**
     * Each call builds a new welcome screen, which finds the signed-in session. The helper returns
     * the FamilyMainActivity that welcome starts, and fails if welcome started another screen.
     */
    private static FamilyMainActivity openHome() {
        return start(FamilyMainActivity.class, Robolectric.buildActivity(WelcomeActivity.class).setup().get());
    }

    /** Presses the profile button; the drawer slides open as frames pass (Robolectric draws none, so the test scrolls it on). */
    private static void openDrawer(FamilyMainActivity home) throws InterruptedException {
        home.findViewById(R.id.badgeContainer).performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Each pass moves the main looper on 16 ms, about one frame, and lets the drawer's
        // scroller advance before checking whether the start drawer is open.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    private static TabLayout.Tab tab(FamilyMainActivity home, int position) {
        // Tabs by index: 0 is Home, 1 is Journals and 2 is Inbox, as the title checks in these
        // tests show.
        return ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(position);
    }
}
