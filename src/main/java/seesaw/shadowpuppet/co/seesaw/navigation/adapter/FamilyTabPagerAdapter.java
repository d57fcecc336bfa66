/*
 * Pages the family home's tabs by hand on the framework FragmentManager. Each position maps
 * through AdapterFragment to a tag, and a fragment already held by the manager under that tag is
 * reattached instead of being built again. instantiateItem and destroyItem queue their attach, add
 * and detach steps on one shared transaction, which finishUpdate commits at once. setPrimaryItem
 * moves menu visibility and the user-visible hint to the page on screen.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsFragment;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment.FamilyInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment.FamilyJournalsFragment;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The family home's tabs: the family feed, the children's journals and the inbox. Each tab's
 * fragment is added under its AdapterFragment's tag, so the home finds it by that tag.
 */
public class FamilyTabPagerAdapter extends PagerAdapter {

    /**
     * Each value is the pager position of its tab; FAVORITES has a title, but getItem builds no
     * fragment for it.
     */
    public enum AdapterFragment {
        HOME(0, R.string.tab_title_home),
        JOURNALS(1, R.string.tab_title_journals),
        INBOX(2, R.string.tab_title_inbox),
        FAVORITES(3, R.string.tab_title_favorites);

        private final int mValue;
        private final int mTitle;

        AdapterFragment(int value, int title) {
            mValue = value;
            mTitle = title;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Example: JOURNALS gives the tag "family_tab_journals".
         */
        public String getTag() {
            return "family_tab_" + name().toLowerCase();
        }

        public static AdapterFragment getFragmentByValue(int value) {
            for (AdapterFragment fragment : values()) {
                if (fragment.mValue == value) {
                    return fragment;
                }
            }
            // Returns null for a position that no tab uses; callers here use the result directly,
            // so positions must stay within the enum.
            return null;
        }
    }

    private final FragmentManager mFragmentManager;
    /**
     * getItem throws for FAVORITES, so only a count up to 3 has a fragment for every position.
     */
    private final int mNumberOfTabs;
    private AdapterFragment mCurrentTabbedPrimaryFragment = AdapterFragment.HOME;
    /**
     * Opened by the first attach, add or detach in an update pass and cleared by finishUpdate, so
     * each pass commits a single transaction.
     */
    private FragmentTransaction mCurTransaction;
    /**
     * The page on screen; instantiateItem and setPrimaryItem keep every other page's menu and
     * visibility hint off.
     */
    private Fragment mPrimaryItem;

    public FamilyTabPagerAdapter(FragmentManager fragmentManager, int numberOfTabs) {
        mFragmentManager = fragmentManager;
        mNumberOfTabs = numberOfTabs;
    }

    public AdapterFragment getCurrentTabbedPrimaryFragment() {
        return mCurrentTabbedPrimaryFragment;
    }

    public void updateTabbedPrimaryFragment(int position) {
        mCurrentTabbedPrimaryFragment = AdapterFragment.getFragmentByValue(position);
    }

    private Fragment getItem(AdapterFragment tab) {
        switch (tab) {
            case HOME:
                return FeedItemsFragment.newInstance();
            case JOURNALS:
                return new FamilyJournalsFragment();
            case INBOX:
                return new FamilyInboxFilterFragment();
            default:
                throw new IllegalArgumentException("No fragment for the " + tab + " tab");
        }
    }

    @Override
    public int getCount() {
        return mNumberOfTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        AdapterFragment tab = AdapterFragment.getFragmentByValue(position);
        // The inbox tab reads Notifications where the class hides messaging, as its tab view does.
        int title = tab == AdapterFragment.INBOX && Session.getInstance().shouldHideMessagingInboxForCurrentClass()
                ? R.string.tab_title_notifications : tab.mTitle;
        return Session.getInstance().getApplication().getString(title);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        AdapterFragment tab = AdapterFragment.getFragmentByValue(position);
        // A fragment detached by destroyItem, or restored by the manager after recreation, can
        // still be found by its tag, so it is reattached rather than duplicated.
        Fragment fragment = mFragmentManager.findFragmentByTag(tab.getTag());
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(tab);
            // Added into the pager's container under the tab's tag, which later lookups depend on.
            mCurTransaction.add(container.getId(), fragment, tab.getTag());
        }
        if (fragment != mPrimaryItem) {
            // Pages built off screen start with their menu hidden and marked not visible until
            // setPrimaryItem picks them.
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach keeps the fragment and its state in the manager and destroys only its view, so
        // instantiateItem can find it again.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // A repeated call for the page that is already primary changes nothing.
        if (fragment != mPrimaryItem) {
            if (mPrimaryItem != null) {
                mPrimaryItem.setMenuVisibility(false);
                mPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Runs the queued steps right away, so isViewFromObject sees the fragments' views at
            // once, and does not throw when called after the activity has saved its state.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches the view its fragment created; a detached fragment has no view and
        // matches none.
        return ((Fragment) object).getView() == view;
    }
}
