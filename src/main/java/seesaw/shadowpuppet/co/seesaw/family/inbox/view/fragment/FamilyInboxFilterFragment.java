package seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment;

import android.app.FragmentManager;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.BaseInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.AbstractActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.ParentActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.InboxPresenter;

/**
 * The family home's Inbox tab: the family's conversations, or the parent's notifications.
 */
public class FamilyInboxFilterFragment extends BaseInboxFilterFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base's onCreate starts the presenter, so it is made first.
        mPresenter = new InboxPresenter(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(BADGED_TOGGLE_VIEW_STATE)) {
            mBadgedToggleView.setSelectedSide(savedInstanceState.getInt(BADGED_TOGGLE_VIEW_STATE));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BADGED_TOGGLE_VIEW_STATE, mBadgedToggleView.getSelectedSide());
    }

    @Override
    protected void showNotificationsFragment() {
        super.showNotificationsFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        if (mNotificationsFragment == null) {
            mNotificationsFragment = (AbstractActivityCenterFragment) fragmentManager.findFragmentByTag(NOTIFICATIONS_FRAGMENT_TAG);
        }
        if (mNotificationsFragment == null) {
            mNotificationsFragment = new ParentActivityCenterFragment();
        }
        if (!mNotificationsFragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_inbox_framelayout_detail_container, mNotificationsFragment, NOTIFICATIONS_FRAGMENT_TAG)
                    .commit();
        }
    }
}
