package seesaw.shadowpuppet.co.seesaw.activity.home;

import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.InboxPresenter;

/**
 * The class inbox: the session class's conversations. Its notifications side is the container's
 * to show, in place of this fragment.
 */
public class ClassInboxFilterFragment extends BaseInboxFilterFragment {

    /**
     * The fragment that holds the inbox and switches between it and the activity center.
     */
    public interface InboxContainerCallback {

        void toggleToInboxFragment();

        void toggleToNotificationsFragment();
    }

    public ClassInboxFilterFragment() {
        mPresenter = new InboxPresenter(this);
    }

    @Override
    public void onToggled() {
        if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_NOTIFICATIONS && getParentFragment() instanceof InboxContainerCallback) {
            ((InboxContainerCallback) getParentFragment()).toggleToNotificationsFragment();
        } else {
            super.onToggled();
        }
    }
}
