/*
 * Gives the shared section data list its teacher-role page loader. Each fetch asks NetworkAdaptor
 * for the teacher notifications of the session's current class at the paging key, through the base
 * class's notifying wrapper.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The pages of a teacher's notifications in the session's class, each with the role's counts.
 */
public class TeacherNotificationSectionDataList extends AbstractSectionDataList<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse> {

    @Override
    public void fetch(String lastKey, NetworkAdaptor.APICallback<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse> callback) {
        // The class id is read from the session on every fetch. If the session has no class
        // object, the field access throws a NullPointerException.
        NetworkAdaptor.getTeacherNotifications(Session.getInstance().getClassObject().classId, lastKey, notifying(callback));
    }
}
