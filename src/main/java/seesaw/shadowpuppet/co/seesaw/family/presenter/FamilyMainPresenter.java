package seesaw.shadowpuppet.co.seesaw.family.presenter;

import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface FamilyMainPresenter {

    /**
     * Fetches the family dashboard, keeps it in the session and updates the badges.
     */
    void fetchDashboardInfo();

    void fetchDashboardInfo(NetworkAdaptor.APICallback<ParentDashboardInfoResponse> callback);

    /**
     * Shows the inbox tab's badge from the counts the last dashboard brought.
     */
    void fetchInboxBadgeCount();

    void updateDashboardCacheData(ParentDashboardInfoResponse dashboardInfo);

    void updateUnreadConversationMessagesBanner(int unreadCount);

    void onResume();

    void onPause();

    void onDestroy();
}
