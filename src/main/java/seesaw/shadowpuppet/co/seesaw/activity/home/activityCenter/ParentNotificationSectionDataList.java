/*
 * Gives the shared section data list its parent-role page loader; each fetch asks NetworkAdaptor
 * for the parent notifications at the paging key and passes the caller's callback through the base
 * class's notifying wrapper.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The pages of the family's notifications, each with the role's counts.
 */
public class ParentNotificationSectionDataList extends AbstractSectionDataList<NotificationSectionDataResponse.ParentNotificationSectionDataResponse> {

    @Override
    public void fetch(String lastKey, NetworkAdaptor.APICallback<NotificationSectionDataResponse.ParentNotificationSectionDataResponse> callback) {
        // Unlike the teacher and student lists, no class id is sent; the paging key is the only
        // argument besides the callback.
        NetworkAdaptor.getParentNotifications(lastKey, notifying(callback));
    }
}
