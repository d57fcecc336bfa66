/*
 * Hosts two child fragments in one container, the class inbox and an activity-center fragment
 * picked by teacher or student session, and swaps between them through the InboxContainerCallback
 * methods. onCreateView reuses fragments already held by the child fragment manager under their
 * tags, creates any that are missing, and adds at most one of them. The inbox is added unless the
 * session hides messaging for the current class, in which case the activity center is added
 * instead. Every add and replace uses the same tags, so lookups after recreation find the same
 * instances.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.AbstractActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.StudentActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.TeacherActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;

public class InboxAndNotificationsContainerFragment extends BaseFragment implements ClassInboxFilterFragment.InboxContainerCallback {

    /**
     * Tags used to find existing child fragments after the view is recreated.
     */
    private final static String FRAGMENT_TAG_INBOX = "mClassConversationFragment";
    private final static String FRAGMENT_TAG_NOTIFICATIONS = "mNotificationsFragment";

    private ConversationFragment mClassConversationFragment;
    private AbstractActivityCenterFragment mNotificationsFragment;

    public static InboxAndNotificationsContainerFragment newInstance() {
        return new InboxAndNotificationsContainerFragment();
    }

    /**
     * Depends on onCreateView having set mClassConversationFragment. When messaging is allowed for
     * the class, it hides the inbox spinner and puts the inbox back in the container.
     */
    @Override
    public void cleanUp() {
        super.cleanUp();

        if (getView() != null) {
            ViewUtils.dismissSoftKeyboard(getView());
        }

        if (!Session.getInstance().shouldHideMessagingInboxForCurrentClass()) {
            mClassConversationFragment.toggleProgressSpinnerWithRoot(false);
            toggleToInboxFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox_and_notifications_container, container, false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        boolean hideInboxForClass = Session.getInstance().shouldHideMessagingInboxForCurrentClass();

        // A fragment found by tag is already in the manager and is not added again. A newly
        // created inbox is kept even when hidden, so toggleToInboxFragment can place it later.
        mClassConversationFragment = (ConversationFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_INBOX);

        if (mClassConversationFragment == null) {
            mClassConversationFragment = ConversationFragment.newInstance();
            if (!hideInboxForClass) {
                transaction.add(R.id.inbox_and_notifications_container, mClassConversationFragment, FRAGMENT_TAG_INBOX);
            }
        }

        if (Session.getInstance().isTeacherSession()) {
            // The cast matches the session type, so the fragment stored under this tag must be the
            // teacher or the student variant to match.
            mNotificationsFragment = (TeacherActivityCenterFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_NOTIFICATIONS);
            if (mNotificationsFragment == null) {
                mNotificationsFragment = new TeacherActivityCenterFragment();
                if (hideInboxForClass) {
                    transaction.add(R.id.inbox_and_notifications_container, mNotificationsFragment, FRAGMENT_TAG_NOTIFICATIONS);
                }
            }
        } else {
            mNotificationsFragment = (StudentActivityCenterFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_NOTIFICATIONS);
            if (mNotificationsFragment == null) {
                mNotificationsFragment = new StudentActivityCenterFragment();
                if (hideInboxForClass) {
                    transaction.add(R.id.inbox_and_notifications_container, mNotificationsFragment, FRAGMENT_TAG_NOTIFICATIONS);
                }
            }
        }

        // Committed even when nothing was added, for example when both fragments were found by
        // tag.
        transaction.commit();

        return view;
    }

    /**
     * Loads the class inbox fragment
     */
    private void loadInboxFragment() {
        mClassConversationFragment.toggleProgressSpinnerWithRoot(false);
        this.toggleToInboxFragment();
    }

    @Override
    public void toggleToInboxFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace removes whatever fragment the container holds, so only one of the two is ever
        // attached there.
        transaction.replace(R.id.inbox_and_notifications_container, mClassConversationFragment, FRAGMENT_TAG_INBOX);
        transaction.commit();
    }

    @Override
    public void toggleToNotificationsFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The fragment is asked to reload each time it is switched in, before it replaces the
        // inbox.
        mNotificationsFragment.reload();
        transaction.replace(R.id.inbox_and_notifications_container, mNotificationsFragment, FRAGMENT_TAG_NOTIFICATIONS);
        transaction.commit();
    }

}
