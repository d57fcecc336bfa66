/*
 * Hosts the class home as three fixed tabs over a pager that cannot be swiped, so the tab bar is
 * the only way to switch. The pager adapter builds the journal, activities and inbox fragments and
 * records each in mTabFragments as it is instantiated. The tab listener uses that array to refresh
 * the tab being shown and clean up the one being left, while writing the matching menu type to the
 * Session. On launch the Session's menu type picks the first tab, an intent flag can open the
 * inbox on its notifications, and the push token goes to the registration service.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.legacy.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.iid.FirebaseInstanceId;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.PendingParentApprovalActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.common.SwipeControlViewPager;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.ClassDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMRegistrationService;

/**
 * The class home of teachers, students and class-code devices: the drawer of classes and three
 * tabs, the class journal, its activities and its inbox with the notifications. The tab shown
 * follows the session's menu type, which selecting a tab sets.
 */
public class ClassMainActivity extends ClassDrawerActivity {
    /**
     * Tab positions; they must stay in the same order as TAB_TITLES, TAB_MENU_TYPES and the switch
     * in getItem, which are all indexed by position.
     */
    private static final int TAB_JOURNAL = 0;
    private static final int TAB_ACTIVITIES = 1;
    private static final int TAB_INBOX = 2;
    private static final int[] TAB_TITLES = {R.string.tab_title_journal, R.string.tab_title_activities, R.string.tab_title_inbox};
    /**
     * Indexed by tab position. Selecting the activities tab writes PROMPTS, while
     * getTabForMenuType maps PROMPTS_CALENDAR to that tab as well.
     */
    private static final Session.MenuType[] TAB_MENU_TYPES = {Session.MenuType.FEED, Session.MenuType.PROMPTS, Session.MenuType.ACTIVITY_CENTER};

    /**
     * One slot per tab, filled by instantiateItem; a slot stays null until the pager has created
     * that page, which is why the uses check for null first.
     */
    private final BaseFragment[] mTabFragments = new BaseFragment[TAB_TITLES.length];
    private TabLayout mTabLayout;

    @Override
    protected String getToolbarCenterTitle() {
        // Empty while mTabLayout is still null, before onCreate has assigned it.
        return mTabLayout == null ? "" : getString(TAB_TITLES[mTabLayout.getSelectedTabPosition()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLayoutWithConfiguration(ContentDisplayConfiguration.BOTTOM_TABS);

        SwipeControlViewPager viewPager = (SwipeControlViewPager) findViewById(R.id.tablayout_viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        // A limit of 2 with three pages keeps every page alive whichever tab is shown, so
        // fragments in mTabFragments are not torn down when the user is two tabs away.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case TAB_JOURNAL:
                        return FeedItemsAndCalendarContainerFragment.newInstance();
                    case TAB_ACTIVITIES:
                        return PromptsFeedFragment.newInstance();
                    default:
                        return InboxAndNotificationsContainerFragment.newInstance();
                }
            }

            @Override
            public Object instantiateItem(android.view.ViewGroup container, int position) {
                // Captured here rather than in getItem because FragmentPagerAdapter reuses a
                // fragment already in the FragmentManager under its tag, as after recreation,
                // without calling getItem; this way the array holds restored fragments too.
                mTabFragments[position] = (BaseFragment) super.instantiateItem(container, position);
                return mTabFragments[position];
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        mTabLayout.setupWithViewPager(viewPager);
        // Selected before the listener is added, so the starting tab does not write the menu type
        // back to the Session or call refreshContent and cleanUp. For example a Session menu type
        // of PROMPTS_CALENDAR selects position 1.
        mTabLayout.getTabAt(getTabForMenuType(Session.getInstance().getMenuType())).select();
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Session.getInstance().setMenuType(TAB_MENU_TYPES[tab.getPosition()], true);
                refreshCenterTitleText();
                // Null if the pager has not created this page yet; the title still updates.
                if (mTabFragments[tab.getPosition()] != null) {
                    mTabFragments[tab.getPosition()].refreshContent();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (mTabFragments[tab.getPosition()] != null) {
                    mTabFragments[tab.getPosition()].cleanUp();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // A notification deep link opens the activity center inside the inbox tab.
        if (getIntent().getBooleanExtra(DeepLinkingController.BUNDLE_KEY_TOGGLE_TO_INBOX_NOTIFICATIONS, false)) {
            // Posted to the pager's message queue so it runs after pending work such as the pager
            // creating its pages; it only switches the inbox fragment to notifications and does
            // not itself select the inbox tab.
            viewPager.post(() -> {
                if (mTabFragments[TAB_INBOX] != null) {
                    ((InboxAndNotificationsContainerFragment) mTabFragments[TAB_INBOX]).toggleToNotificationsFragment();
                }
            });
        }
        setThemeToUi();
        refreshCenterTitleText();
        updateToolbarLeftButtonContent();
        // the device's push token goes to the backend, as the family home sends it
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            // The listener is scoped to this activity, so the Task removes it when the activity
            // stops and a token that arrives after that is not sent.
            Intent registrationIntent = new Intent(this, FCMRegistrationService.class);
            registrationIntent.putExtra("FCM_TOKEN", instanceIdResult.getToken());
            FCMRegistrationService.enqueueWork(this, registrationIntent);
        });
    }

    /**
     * The activities tab starts a response (150), the edit of a draft response (132) and the edit
     * of an activity (148) on this activity: the tab reloads to show it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, other request codes, and an activities page that was never
        // created leave the tab as it is.
        if (resultCode == RESULT_OK && (requestCode == 150 || requestCode == 132 || requestCode == 148) && mTabFragments[TAB_ACTIVITIES] != null) {
            mTabFragments[TAB_ACTIVITIES].refreshContent();
        }
    }

    /**
     * Any menu type not listed, FEED among them, and also null, falls back to the journal;
     * ACTIVITY_CENTER gives 2 and both prompts types give 1.
     */
    private static int getTabForMenuType(Session.MenuType menuType) {
        if (menuType == Session.MenuType.ACTIVITY_CENTER) {
            return TAB_INBOX;
        } else if (menuType == Session.MenuType.PROMPTS || menuType == Session.MenuType.PROMPTS_CALENDAR) {
            return TAB_ACTIVITIES;
        }
        return TAB_JOURNAL;
    }

    /**
     * The journal's approval footer (its buttons name these handlers): the posts waiting for
     * approval, approving them all, the families waiting to join.
     */
    public void didTapReviewUnapprovedPosts(View view) {
        // Only changes the Session's feed filter to unapproved posts; nothing in this method
        // reloads the journal.
        Session.getInstance().getFeedFilters().setApprovalStatus(FeedObjectsController.FeedApprovalStatus.UNAPPROVED);
    }

    public void didTapApproveAllPosts(View view) {
        ((FeedItemsAndCalendarContainerFragment) mTabFragments[TAB_JOURNAL]).approveAllItems();
    }

    public void didTapReviewPendingFamilies(View view) {
        startActivity(new Intent(this, PendingParentApprovalActivity.class));
    }

    /**
     * The backend ended the session: say why and go back to the start.
     */
    @Subscribe
    public void handleSessionDidLogoutEvent(Session.SessionDidExpireEvent sessionDidExpireEvent) {
        Toast.makeText(this, sessionDidExpireEvent.error.getErrorMessage(), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, WelcomeActivity.class);
        // These flags start WelcomeActivity in a fresh task and drop the old one, so Back cannot
        // return to the class home after the session ends.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void setThemeToUi() {
        super.setThemeToUi();
        // mTabLayout is null until onCreate assigns it, so a call before then themes only what the
        // base class handles.
        if (mTabLayout != null) {
            AppTheme.setThemeToViews(mTabLayout);
        }
    }
}
