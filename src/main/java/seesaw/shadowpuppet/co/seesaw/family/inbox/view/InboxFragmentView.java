package seesaw.shadowpuppet.co.seesaw.family.inbox.view;

import android.app.Activity;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * What the inbox presenter drives: the conversation list, its empty state and the badges of the
 * messages and notifications sides.
 */
public interface InboxFragmentView {

    Activity getBaseActivity();

    void willFetchSummary();

    void updateUiOnFetchSummarySuccess();

    void displayFetchSummariesFailure(NetworkAdaptor.Error error);

    /**
     * The first list of conversations; later ones come through updateRecyclerView.
     */
    void bindRecyclerView(BaseInboxFilterAdapter adapter, List<ThreadPreview> announcements);

    void updateRecyclerView(BaseInboxFilterAdapter adapter);

    void displayEmptyState(EmptyState.Type type);

    void removeEmptyState();

    void displayUnreadMessagesBadge();

    void displayUnseenNotificationsBadge();

    void hideBadge();
}
