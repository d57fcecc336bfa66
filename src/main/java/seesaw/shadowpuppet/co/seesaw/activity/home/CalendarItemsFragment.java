/*
 * Hosts a calendar child fragment and, only in layouts that contain a filter container, a feed
 * filter child fragment, and exposes both through getters. Both children are added in
 * onActivityCreated in a single transaction, and any child already present under its tag after
 * recreation is reused instead of added again.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;

public class CalendarItemsFragment extends BaseFragment {

    CalendarFragment mCalendarFragment;
    FeedFilterFragment mFeedFiltersFragment;

    /**
     * Null until onActivityCreated has run.
     */
    public CalendarFragment getCalendarFragment() {
        return mCalendarFragment;
    }

    /**
     * Also stays null when the layout has no items_filter container.
     */
    public FeedFilterFragment getFeedFiltersFragment() {
        return mFeedFiltersFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The calendar child is stored under the tag "mFeedItemsFragment". The lookup and the add
        // must use the same tag, or a recreated fragment would get a second calendar.
        mCalendarFragment = (CalendarFragment) getChildFragmentManager().findFragmentByTag("mFeedItemsFragment");
        if (mCalendarFragment == null) {
            // When none exists yet, a JournalCalendarFragment is created as the calendar child.
            mCalendarFragment = JournalCalendarFragment.newInstance();
            transaction.add(R.id.calendar_container, mCalendarFragment, "mFeedItemsFragment");
        }

        // The filter pane exists only in some layouts
        if (getView() != null && getView().findViewById(R.id.items_filter) != null) {
            mFeedFiltersFragment = (FeedFilterFragment) getChildFragmentManager().findFragmentByTag("mFeedFiltersFragment");
            if (mFeedFiltersFragment == null) {
                mFeedFiltersFragment = new FeedFilterFragment();
                transaction.add(R.id.items_filter, mFeedFiltersFragment, "mFeedFiltersFragment");
            }
        }
        // One commit covers both adds. Android runs commits asynchronously, so the children may
        // not be attached yet when the getters first return them.
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_items, container, false);
    }
}
