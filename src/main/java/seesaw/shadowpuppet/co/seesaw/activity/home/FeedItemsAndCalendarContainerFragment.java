/*
 * Holds one child at a time in fragment_container: the feed (HomeItemsFragment) or the journal
 * calendar. mViewMode picks which one; it comes from the session menu type in refreshContent, from
 * switcher events while this fragment is visible, or from saved state in onCreate. setViewMode
 * swaps the children through the child fragment manager. Event-bus registration is requested in
 * onStart, onResume and refreshContent, and removed in onPause and cleanUp.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class FeedItemsAndCalendarContainerFragment extends BaseFragment implements HomeItemsFragment.HomeItemsFragmentCallback {
    /**
     * UNKNOWN leaves whichever child is showing in place.
     */
    public enum ViewMode { FEED_ITEMS, CALENDAR, UNKNOWN }

    private static final String VIEW_MODE_KEY = "viewModeKey";

    private HomeItemsFragment mHomeItemsFragment;
    private JournalCalendarFragment mCalendarFragment;
    private ViewMode mViewMode;

    public static FeedItemsAndCalendarContainerFragment newInstance() {
        return new FeedItemsAndCalendarContainerFragment();
    }
    /**
     * FEED_ITEMS and CALENDAR remove the other child before adding their own; UNKNOWN commits an
     * empty transaction that only carries the fade transition.
     */
    private void setViewMode(ViewMode viewMode) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        switch (viewMode) {
            case UNKNOWN:
                break;
            case FEED_ITEMS:
                if (mCalendarFragment != null) {
                    ft.remove(mCalendarFragment);
                    mCalendarFragment = null;
                }
                if (mHomeItemsFragment == null) {
                    // Passes this as the callback, so didAttach refreshes the new feed once it
                    // attaches.
                    mHomeItemsFragment = HomeItemsFragment.newInstance(this);
                    ft.add(R.id.fragment_container, mHomeItemsFragment);
                } else {
                    // An existing feed is refreshed instead of rebuilt; an existing calendar is
                    // left as it is.
                    mHomeItemsFragment.refreshContent();
                }
                break;
            case CALENDAR:
                if (mHomeItemsFragment != null) {
                    ft.remove(mHomeItemsFragment);
                    mHomeItemsFragment = null;
                }
                if (mCalendarFragment == null) {
                    mCalendarFragment = JournalCalendarFragment.newInstance();
                    ft.add(R.id.fragment_container, mCalendarFragment);
                }
                break;
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Does nothing in calendar mode, when the feed reference is null.
     */
    public void approveAllItems() {
        if (mHomeItemsFragment != null) {
            mHomeItemsFragment.getFeedItemsFragment().approveAllItems();
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();

        safeEventBusUnregister();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Only the feed child gets cleanUp before removal; the calendar is just removed.
        if (mHomeItemsFragment != null) {
            mHomeItemsFragment.cleanUp();
            ft.remove(mHomeItemsFragment);
            mHomeItemsFragment = null;
        } else if (mCalendarFragment != null) {
            ft.remove(mCalendarFragment);
            mCalendarFragment = null;
        }
        ft.commit();
    }

    @Override
    public void didAttach(HomeItemsFragment fragment) {
        fragment.refreshContent();
    }

    @Subscribe
    public void handleFeedCalendarModeDidChangeEvent(FeedItemsAndCalendarModeSwitcher.FeedItemsCalendarModeSwitcherEvent event) {
        // Only a fragment that is both user-visible and visible reacts to the switcher.
        if (getUserVisibleHint() && isVisible()) {
            Session session = Session.getInstance();
            switch (event.getType()) {
                case FEED:
                    mViewMode = ViewMode.FEED_ITEMS;
                    // Parent sessions switch the view without changing the session menu type.
                    if (!session.isParentSession()) {
                        session.setMenuType(Session.MenuType.FEED, true);
                    }
                    break;
                case CALENDAR:
                    mViewMode = ViewMode.CALENDAR;
                    if (!session.isParentSession()) {
                        session.setMenuType(Session.MenuType.FEED_CALENDAR, true);
                    }
                    break;
            }
            setViewMode(mViewMode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the last mode after recreation, defaulting to FEED_ITEMS.
        if (savedInstanceState != null) {
            mViewMode = (ViewMode)savedInstanceState.getSerializable(VIEW_MODE_KEY);
        } else {
            mViewMode = ViewMode.FEED_ITEMS;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_items_calendar_container, container, false);
        // After recreation the child manager may already hold a child; keeping a reference to it
        // lets setViewMode reuse it instead of adding a second one.
        Fragment restored = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (restored instanceof HomeItemsFragment) {
            mHomeItemsFragment = (HomeItemsFragment) restored;
        } else if (restored instanceof JournalCalendarFragment) {
            mCalendarFragment = (JournalCalendarFragment) restored;
        }
        setViewMode(mViewMode);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        safeEventBusUnregister();
    }

    @Override
    public void onResume() {
        super.onResume();

        safeEventBusRegister();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last mode chosen here, through the switcher or through updateWithMenuType.
        outState.putSerializable(VIEW_MODE_KEY, mViewMode);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration here and in onResume pairs with the unregister in onPause. refreshContent also registers.
        safeEventBusRegister();

        Session session = Session.getInstance();
        if (session.isParentSession()) {
            // Parent sessions get a back button in the toolbar.
            setLeftToolbarButtonMode(ToolbarBaseActivity.ToolbarNavigationButtonMode.BACK);
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();

        safeEventBusRegister();

        Session session = Session.getInstance();
        // The session menu type decides the mode each time the content refreshes.
        updateWithMenuType(session.getMenuType());
    }

    public void updateWithMenuType(Session.MenuType menuType) {
        // For example, BLOG_ITEMS maps to FEED_ITEMS and PROMPTS_CALENDAR to CALENDAR; PROMPTS
        // maps to UNKNOWN, which leaves mViewMode unchanged, so saved state keeps the last real
        // mode.
        switch (menuType) {
            case FEED:
            case UNAPPROVED_ITEMS:
            case BLOG_ITEMS:
                mViewMode = ViewMode.FEED_ITEMS;
                setViewMode(ViewMode.FEED_ITEMS);
                break;
            case FEED_CALENDAR:
            case PROMPTS_CALENDAR:
                mViewMode = ViewMode.CALENDAR;
                setViewMode(ViewMode.CALENDAR);
                break;
            case ACTIVITY_CENTER:
            case PROMPTS:
            case SKILLS_GRID:
            case UNKNOWN:
                setViewMode(ViewMode.UNKNOWN);
                break;
        }
    }
}
