/*
 * Fetches the family dashboard through NetworkAdaptor, merges it into the feature flags, the
 * session and the shared count manager, then pushes badge and banner state to the view. Only one
 * request is tracked: each new fetch cancels the previous callback, and onDestroy cancels the
 * last. Between onResume and onPause the presenter is registered on the app's Guava event bus, so
 * count-change events update the badges and banner directly. onResume also redraws both badges
 * from the manager's current counts, since events posted while unregistered are not delivered to
 * it.
 */
package seesaw.shadowpuppet.co.seesaw.family.presenter;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.family.view.FamilyMainActivityView;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Loads the family dashboard for the family home and keeps its tab badges and unread messages
 * banner in step with the family's counts while the home is in front.
 */
public class FamilyMainPresenterImpl implements FamilyMainPresenter {

    private final FamilyMainActivityView mView;
    /**
     * A shared singleton, so the counts merged here are the same instance that getInstance returns
     * anywhere else.
     */
    private final FamilyNotificationCountManager mCountManager = FamilyNotificationCountManager.getInstance();
    /**
     * The latest request's callback, kept so a newer fetch or onDestroy can cancel it; it is not
     * cleared when a request completes.
     */
    private NetworkAdaptor.APICallback<ParentDashboardInfoResponse> mCallback;
    /**
     * Guava's EventBus throws IllegalArgumentException when unregistering an object that is not
     * registered, so this flag keeps repeated onPause calls, including the one from onDestroy,
     * from unregistering twice.
     */
    private boolean mIsRegistered;

    public FamilyMainPresenterImpl(FamilyMainActivityView view) {
        mView = view;
    }

    @Override
    public void fetchDashboardInfo() {
        fetchDashboardInfo(new NetworkAdaptor.APICallback<ParentDashboardInfoResponse>() {
            @Override
            public void success(ParentDashboardInfoResponse dashboardInfo) {
                // The cache and badges are updated before the view is told of success, so the view
                // reads the fresh session and counts.
                updateDashboardCacheData(dashboardInfo);
                mView.updateUiOnFetchDashboardInfoSuccess();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mView.updateUiOnFetchDashboardInfoFailure(error);
            }
        });
    }

    @Override
    public void fetchDashboardInfo(NetworkAdaptor.APICallback<ParentDashboardInfoResponse> callback) {
        // Cancelling the older callback keeps a slow earlier reply from overwriting newer
        // dashboard data.
        if (mCallback != null) {
            mCallback.cancel();
        }
        mCallback = callback;
        NetworkAdaptor.getFamilyDashboardInfo(callback);
    }

    @Override
    public void fetchInboxBadgeCount() {
        showInboxBadge(mCountManager.getBadgeCountForInboxTab());
    }

    @Override
    public void updateDashboardCacheData(ParentDashboardInfoResponse dashboardInfo) {
        // As Session.refreshDashboardInfo does for a parent.
        FeatureFlagManager.getInstance().updateFeatureFlags(dashboardInfo.featureFlags);
        Session.getInstance().mergeDashboardInfo(dashboardInfo);
        // The merge must come before the recount and the badge reads below, or they would use the
        // previous dashboard's counts.
        mCountManager.mergeParentCounts(dashboardInfo.notificationCounts, dashboardInfo.reloadedCounts);
        // the Home tab counts the children's unseen posts, the Inbox tab the unread conversations
        mCountManager.recountFamTotalUnseenItemsCount();
        mCountManager.updateTotalUnreadConversationMessagesCount(mCountManager.badgeCountForReloadedMessaging(), false, null);
        showHomeBadge(mCountManager.getHomeTabBadgeCount());
        fetchInboxBadgeCount();
        updateUnreadConversationMessagesBanner(mCountManager.getFamilyTotalUnreadConversationMessagesCount());
    }

    @Override
    public void updateUnreadConversationMessagesBanner(int unreadCount) {
        // The banner leads to the inbox, so it is not shown on the inbox tab itself.
        if (unreadCount > 0 && mView.getSelectedTabPosition() != FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue()) {
            mView.displayUnreadMessagesBanner(unreadCount);
        } else {
            mView.dismissUnreadMessagesBanner();
        }
    }

    @Override
    public void onResume() {
        if (!mIsRegistered) {
            AppConfig.getInstance().getEventBus().register(this);
            mIsRegistered = true;
        }
        showHomeBadge(mCountManager.getHomeTabBadgeCount());
        fetchInboxBadgeCount();
    }

    @Override
    public void onPause() {
        if (mIsRegistered) {
            AppConfig.getInstance().getEventBus().unregister(this);
            mIsRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus first, so no event reaches a destroyed view.
        onPause();
        if (mCallback != null) {
            mCallback.cancel();
        }
    }

    @Subscribe
    public void handleHomeTabCountChange(AbstractNotificationCountManager.TotalHomeTabCountChangeEvent event) {
        showHomeBadge(event.getCount());
    }

    @Subscribe
    public void handleInboxTabCountChange(AbstractNotificationCountManager.TotalInboxTabCountChangeEvent event) {
        showInboxBadge(event.getCount());
    }

    @Subscribe
    public void handleUnreadMessagesCountChange(AbstractNotificationCountManager.TotalUnreadMessagesCountChangeEvent event) {
        updateUnreadConversationMessagesBanner(event.getCount());
    }

    /**
     * Zero or negative counts hide the badge rather than show a number.
     */
    private void showHomeBadge(int count) {
        if (count > 0) {
            mView.displayHomeTabBadge(count);
        } else {
            mView.hideHomeTabBadge();
        }
    }

    private void showInboxBadge(int count) {
        if (count > 0) {
            mView.displayUnreadInboxTabBadge(count);
        } else {
            mView.hideInboxTabBadge();
        }
    }
}
