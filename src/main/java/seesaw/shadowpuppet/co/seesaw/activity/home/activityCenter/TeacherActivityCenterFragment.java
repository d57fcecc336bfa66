package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import android.os.Bundle;

import com.google.common.collect.Maps;

import com.google.common.eventbus.Subscribe;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Teacher version of the activity center: it lists notifications for the session's current class
 * and feeds the counts from each response into the class count manager. The counts are wrapped in
 * a one-entry map keyed by that class id. handleBadgeEvent shows the new-items button when the
 * class's notification count or its unapproved-item count changed. The fragment listens on the
 * event bus only between onActivityCreated and onDestroy.
 */
public class TeacherActivityCenterFragment extends AbstractActivityCenterFragment<TeacherNotificationSectionDataList> {

    @Subscribe
    @SuppressWarnings("unused")
    public void handleBadgeEvent(final ClassNotificationCountManager.TeacherNotificationCountDidRefreshEvent e) {
        MCClass clazz = Session.getInstance().getClassObject();
        // Either set matching the current class id is enough. An unapproved-item change alone
        // still reveals the button.
        if (e.changedNotificationCountClassIds.contains(clazz.classId) || e.changedUnapprovedItemCountClassId.contains(clazz.classId)) {
            mNewItemsButton.showNewItemsButton();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConfig.getInstance().getEventBus().register(this);
        mActivityCenterFragment.setEmptyMessageId(R.string.fragment_student_activity_center_notifications);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list fragment can be null at this point, so the padding is only removed once it
        // exists.
        if(mActivityCenterFragment != null) {
            mActivityCenterFragment.removePaddingFromListview();
        }
    }

    @Override
    public TeacherNotificationSectionDataList onSectionDataProviderDidProvide() {
        TeacherNotificationSectionDataList teacherNotificationSectionDataList = new TeacherNotificationSectionDataList();
        teacherNotificationSectionDataList.setSectionDataResponseCallback(new AbstractSectionDataList.SectionDataResponseCallback<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse>() {
            @Override
            public void didReceiveResponse(NotificationSectionDataResponse.TeacherNotificationSectionDataResponse response) {
                if (response.notificationCounts != null) {
                    // As in the student fragment, one class's counts are keyed by the session's
                    // class id. For example, id "c1" yields {"c1": counts}.
                    MCClass clazz = Session.getInstance().getClassObject();
                    Map<String, TeacherNotificationCount> notificationCountMap = Maps.newHashMap();
                    notificationCountMap.put(clazz.classId, response.notificationCounts);
                    ClassNotificationCountManager.getInstance().mergeTeacherCounts(notificationCountMap, null, false);
                }
            }
        });
        return teacherNotificationSectionDataList;
    }
}
