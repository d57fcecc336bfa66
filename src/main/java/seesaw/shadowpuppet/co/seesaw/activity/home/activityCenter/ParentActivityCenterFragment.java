/*
 * Shows the parent's notification list and keeps the family notification counts up to date from
 * it. Each list built by onSectionDataProviderDidProvide hands any counts in its server response
 * to the family count manager. handleBadgeEvent listens on the app event bus for that manager's
 * refresh events and reveals the new-items button when a count changed. The fragment registers on
 * the bus in onActivityCreated and unregisters in onDestroy, so events only arrive between those
 * two calls.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import android.os.Bundle;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;

public class ParentActivityCenterFragment extends AbstractActivityCenterFragment<ParentNotificationSectionDataList> {

    @Subscribe
    @SuppressWarnings("unused")
    public void handleBadgeEvent(final FamilyNotificationCountManager.ParentNotificationCountDidRefreshEvent e) {
        // Refreshes that leave the counts unchanged are ignored, so the button only appears when
        // there is something new.
        if (e.notificationCountChanged) {
            // The button may not exist yet when an event arrives, so it is checked before use.
            if (mNewItemsButton != null) {
                mNewItemsButton.showNewItemsButton();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConfig.getInstance().getEventBus().register(this);
        mActivityCenterFragment.setEmptyMessageId(R.string.fragment_parent_activity_center_notifications);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    @Override
    public ParentNotificationSectionDataList onSectionDataProviderDidProvide() {
        ParentNotificationSectionDataList parentNotificationSectionDataList = new ParentNotificationSectionDataList();
        parentNotificationSectionDataList.setSectionDataResponseCallback(new AbstractSectionDataList.SectionDataResponseCallback<NotificationSectionDataResponse.ParentNotificationSectionDataResponse>() {
            @Override
            public void didReceiveResponse(NotificationSectionDataResponse.ParentNotificationSectionDataResponse response) {
                // Responses without counts leave the manager's counts untouched instead of
                // clearing them.
                if (response.notificationCounts != null) {
                    FamilyNotificationCountManager.getInstance().mergeParentCounts(response.notificationCounts, null);
                }
            }
        });
        return parentNotificationSectionDataList;
    }
}
