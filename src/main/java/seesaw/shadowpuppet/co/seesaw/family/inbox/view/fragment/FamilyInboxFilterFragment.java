package seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.BaseInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.AbstractActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.ParentActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.InboxPresenter;

/**
 * The family inbox tab: the conversations of the parent's children's classes and, on the other
 * side of the toggle, the family's activity center.
 */
public class FamilyInboxFilterFragment extends BaseInboxFilterFragment {

    public FamilyInboxFilterFragment() {
        mPresenter = new InboxPresenter(this);
    }

    /**
     * The activity center is added under the list the first time, and again after the messages
     * side removed it.
     */
    @Override
    protected void showNotificationsFragment() {
        super.showNotificationsFragment();
        if (mNotificationsFragment == null) {
            mNotificationsFragment = (AbstractActivityCenterFragment) getChildFragmentManager().findFragmentByTag(NOTIFICATIONS_FRAGMENT_TAG);
        }
        if (mNotificationsFragment == null) {
            mNotificationsFragment = new ParentActivityCenterFragment();
        }
        if (!mNotificationsFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_inbox_framelayout_detail_container, mNotificationsFragment, NOTIFICATIONS_FRAGMENT_TAG)
                    .commit();
        }
    }
}
