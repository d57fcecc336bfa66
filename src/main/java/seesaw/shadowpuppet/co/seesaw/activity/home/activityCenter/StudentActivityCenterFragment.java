/*
 * Shows a student's notifications for the class currently held in the session, and keeps that
 * class's notification count in sync with it. Counts that arrive with a list response are wrapped
 * in a one-entry map keyed by the session's class id and merged into the class count manager.
 * handleBadgeEvent listens on the app event bus for student count refreshes and shows the
 * new-items button only when the session's class is among the changed ids. Bus registration runs
 * from onActivityCreated to onDestroy. Both the handler and the response callback read the
 * session's class when they run, not when the fragment is created.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import android.os.Bundle;

import com.google.common.collect.Maps;

import com.google.common.eventbus.Subscribe;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Activity center fragment that shows the notifications of the current class for a student.
 */
public class StudentActivityCenterFragment extends AbstractActivityCenterFragment<StudentNotificationSectionDataList> {

    @Subscribe
    @SuppressWarnings("unused")
    public void handleBadgeEvent(final ClassNotificationCountManager.StudentNotificationCountDidRefreshEvent e) {
        MCClass clazz = Session.getInstance().getClassObject();
        // Changes in other classes are ignored; only a change in the class shown here reveals the
        // button.
        if (e.changedNotificationCountClassIds.contains(clazz.classId)) {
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
        // The inner list fragment may not exist yet when onStart runs, so the padding change is
        // skipped in that case.
        if(mActivityCenterFragment != null) {
            mActivityCenterFragment.removePaddingFromListview();
        }
    }

    @Override
    public StudentNotificationSectionDataList onSectionDataProviderDidProvide() {
        StudentNotificationSectionDataList studentNotificationSectionDataList = new StudentNotificationSectionDataList();
        studentNotificationSectionDataList.setSectionDataResponseCallback(new AbstractSectionDataList.SectionDataResponseCallback<NotificationSectionDataResponse.StudentNotificationSectionDataResponse>() {
            @Override
            public void didReceiveResponse(NotificationSectionDataResponse.StudentNotificationSectionDataResponse response) {
                if (response.notificationCounts != null) {
                    // The response carries the counts of a single class, so they are keyed by the
                    // session's current class id. For example, with class id "c1" the map becomes
                    // {"c1": counts} before it is merged.
                    MCClass clazz = Session.getInstance().getClassObject();
                    Map<String, StudentNotificationCount> notificationCountMap = Maps.newHashMap();
                    notificationCountMap.put(clazz.classId, response.notificationCounts);
                    ClassNotificationCountManager.getInstance().mergeStudentCounts(notificationCountMap, null, false);
                }
            }
        });
        return studentNotificationSectionDataList;
    }
}
