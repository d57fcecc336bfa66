/*
 * Holds the feed as a child fragment and, when its layout has a filter slot, a filter fragment
 * beside it, creating each only if a restored copy under its tag is missing. Other code reaches
 * the feed child through getFeedItemsFragment; refreshContent reloads it with the Session's
 * filters and cleanUp unregisters it.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The class home's journal: the feed and, in layouts with a filter pane, the feed filters, as
 * child fragments. Its callback hears when it is attached.
 */
public class HomeItemsFragment extends BaseFragment {

    public interface HomeItemsFragmentCallback {
        void didAttach(HomeItemsFragment fragment);
    }

    private static final String FEED_ITEMS_FRAGMENT_TAG = "mFeedItemsFragment";
    private static final String FEED_FILTERS_FRAGMENT_TAG = "mFeedFiltersFragment";

    /**
     * Set only through newInstance and not saved in the arguments, so a fragment the system
     * recreates has none and onAttach skips didAttach.
     */
    private HomeItemsFragmentCallback mCallback;
    private FeedItemsFragment mFeedItemsFragment;

    public static HomeItemsFragment newInstance(HomeItemsFragmentCallback callback) {
        HomeItemsFragment fragment = new HomeItemsFragment();
        fragment.mCallback = callback;
        return fragment;
    }

    /**
     * Null until onActivityCreated runs.
     */
    public FeedItemsFragment getFeedItemsFragment() {
        return mFeedItemsFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mCallback != null) {
            mCallback.didAttach(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_items, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both children go in one transaction, which commits asynchronously at the end.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // A recreated fragment finds its children restored under their tags.
        mFeedItemsFragment = (FeedItemsFragment) getChildFragmentManager().findFragmentByTag(FEED_ITEMS_FRAGMENT_TAG);
        if (mFeedItemsFragment == null) {
            mFeedItemsFragment = FeedItemsFragment.newInstance();
            transaction.add(R.id.items_container, mFeedItemsFragment, FEED_ITEMS_FRAGMENT_TAG);
        }
        // The filter slot exists only in layouts that include items_filter; the tag check avoids
        // adding a second filter fragment over a restored one.
        if (getView().findViewById(R.id.items_filter) != null
                && getChildFragmentManager().findFragmentByTag(FEED_FILTERS_FRAGMENT_TAG) == null) {
            transaction.add(R.id.items_filter, new FeedFilterFragment(), FEED_FILTERS_FRAGMENT_TAG);
        }
        transaction.commit();
    }

    /**
     * Shown again (the feed chosen once more): the feed reloads with the session's filters.
     */
    @Override
    public void refreshContent() {
        super.refreshContent();
        // Before the feed child exists or has created its view, nothing is fetched.
        if (mFeedItemsFragment != null && mFeedItemsFragment.getView() != null) {
            mFeedItemsFragment.fetchItems(Session.getInstance().getFeedFilters(), true);
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Null before onActivityCreated has run, in which case there is nothing to unregister.
        if (mFeedItemsFragment != null) {
            mFeedItemsFragment.unregisterAsSubscriber();
        }
    }
}
