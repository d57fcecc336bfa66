package seesaw.shadowpuppet.co.seesaw.family.view;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The family home (FamilyMainActivity) as its presenter sees it: tab badges and the unread
 * messages banner.
 */
public interface FamilyMainActivityView {

    void dismissUnreadMessagesBanner();

    void displayHomeTabBadge(int value);

    void displayUnreadInboxTabBadge(int value);

    void displayUnreadMessagesBanner(int unreadCount);

    void hideHomeTabBadge();

    void hideInboxTabBadge();

    int getSelectedTabPosition();

    void handleFloatingNotificationButtonClick();

    void updateUiOnFetchDashboardInfoFailure(NetworkAdaptor.Error error);

    void updateUiOnFetchDashboardInfoSuccess();
}
