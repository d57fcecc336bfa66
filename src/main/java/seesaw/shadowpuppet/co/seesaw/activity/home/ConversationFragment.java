package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.view.View;

/**
 * The class inbox as InboxAndNotificationsContainerFragment holds it.
 */
public class ConversationFragment extends ClassInboxFilterFragment {

    public static ConversationFragment newInstance() {
        return new ConversationFragment();
    }

    /**
     * Shows or hides the spinner over the list; before the view exists there is none to change.
     */
    public void toggleProgressSpinnerWithRoot(boolean show) {
        if (mProgressSpinner != null) {
            mProgressSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
