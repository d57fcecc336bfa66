/*
 * At most one summary request is live: each fetch cancels the previous callback first, and pause
 * and destroy cancel it too. On success the unread counts are summed over the threads and a fresh
 * adapter is built. The view binds that adapter the first time and updates to it afterward, and
 * the empty state and badges follow. The event bus subscription lasts from onCreate to onDestroy.
 * The getters return the counts from the last successful reply.
 */
package seesaw.shadowpuppet.co.seesaw.family.inbox.presenter;

import com.google.common.eventbus.Subscribe;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.InboxFragmentView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.InboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Loads the inbox's conversations, the session class's or, for a parent, the family's, and hands
 * them to the view with the unread and unseen counts for its badges. It loads again on resume and
 * when a count manager asks the inbox to refresh.
 */
public class InboxPresenter {

    private final InboxFragmentView mView;
    /**
     * Null until the first success; it only tells the first bind apart from later updates.
     */
    private BaseInboxFilterAdapter mAdapter;
    private NetworkAdaptor.APICallback<InboxSummaryResponse> mCallback;
    /**
     * Sum of unreadCount over the last successful reply's threads; 0 before any reply.
     */
    private int mTotalUnreadMessagesCount;
    private int mTotalUnseenNotificationsCount;

    public InboxPresenter(InboxFragmentView view) {
        mView = view;
    }

    private void cancelRequest() {
        if (mCallback != null) {
            mCallback.cancel();
            // Cleared so that a second cancel does nothing.
            mCallback = null;
        }
    }

    public void fetchInboxSummary() {
        // A reply to the earlier request can no longer arrive after this one's.
        cancelRequest();
        mView.willFetchSummary();

        Session session = Session.getInstance();
        // Null for a parent session; otherwise the id of the session's class.
        String classId = session.isParentSession() ? null : session.getClassObject().classId;
        mCallback = new NetworkAdaptor.APICallback<InboxSummaryResponse>() {
            @Override
            public void success(InboxSummaryResponse response) {
                List<ThreadPreview> threads = response.threads;
                // Reset before summing so repeated fetches don't pile up; threads with 2, 0 and 3
                // unread give 5.
                mTotalUnreadMessagesCount = 0;
                for (ThreadPreview thread : threads) {
                    mTotalUnreadMessagesCount += thread.unreadCount;
                }
                mTotalUnseenNotificationsCount = response.unseenNotificationCount;
                mView.updateUiOnFetchSummarySuccess();

                // Only the first list is bound, which is when a deep-linked conversation opens.
                BaseInboxFilterAdapter adapter = new BaseInboxFilterAdapter(threads, (BaseInboxFilterAdapter.InboxFilterListCallback) mView);
                if (mAdapter == null) {
                    mView.bindRecyclerView(adapter, threads);
                } else {
                    mView.updateRecyclerView(adapter);
                }
                // Kept so every later success goes through updateRecyclerView.
                mAdapter = adapter;

                if (threads.isEmpty()) {
                    mView.displayEmptyState(EmptyState.Type.NO_MESSAGES_YET);
                } else {
                    mView.removeEmptyState();
                }

                // Both badges can be shown together; hideBadge is called only when both counts are
                // zero.
                if (mTotalUnreadMessagesCount > 0) {
                    mView.displayUnreadMessagesBadge();
                }
                if (mTotalUnseenNotificationsCount > 0) {
                    mView.displayUnseenNotificationsBadge();
                }
                if (mTotalUnreadMessagesCount == 0 && mTotalUnseenNotificationsCount == 0) {
                    mView.hideBadge();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // The list, badges and counts keep their previous values.
                mView.displayFetchSummariesFailure(error);
            }
        };
        NetworkAdaptor.getInboxSummary(classId, mCallback);
    }

    public int getTotalUnreadMessagesCount() {
        return mTotalUnreadMessagesCount;
    }

    public int getTotalUnseenNotificationsCount() {
        return mTotalUnseenNotificationsCount;
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void handleRequestRefreshInboxEvent(AbstractNotificationCountManager.RequestRefreshInboxEvent e) {
        // A refresh cancels any request in flight, like every other fetch.
        fetchInboxSummary();
    }

    public void onCreate() {
        AppConfig.getInstance().getEventBus().register(this);
    }

    public void onDestroy() {
        cancelRequest();
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    public void onPause() {
        // Paired with onResume, which fetches again, so no reply lands while the screen is paused.
        cancelRequest();
    }

    public void onResume() {
        fetchInboxSummary();
    }
}
