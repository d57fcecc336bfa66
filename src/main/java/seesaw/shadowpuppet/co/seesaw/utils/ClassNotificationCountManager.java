/*
 * Keeps the badge counts per class id: teacher and student count objects from the API, and
 * awaiting-response prompt counts. The reset methods replace all counts, and the merge methods
 * overlay the counts given. mergeCountsWithNotification routes push payloads into a merge. Every
 * merge first stores the reloaded messaging counts, then posts a refresh event, then pushes the
 * badge events for the current class. The refresh event lists the classes whose counts changed
 * only when the merge came from a notification. count() adds up every class for the total badge.
 * reset clears all stored counts.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.model.API.ReloadedNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;

/**
 * Singleton holding the class badge counts of teacher, student and class-code sessions, per class
 * id: notifications, posts and parents waiting for approval, and activities waiting for a
 * response. Each change posts the bus events the badges listen for.
 */
public class ClassNotificationCountManager extends AbstractNotificationCountManager {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static ClassNotificationCountManager ourInstance = new ClassNotificationCountManager();

    /**
     * Posted after teacher counts are replaced or merged, with the classes whose counts changed.
     */
    public static class TeacherNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        /**
         * Filled only during a notification merge; resets and plain merges post these sets empty.
         */
        public Set<String> changedNotificationCountClassIds = new HashSet<>();
        public Set<String> changedUnapprovedItemCountClassId = new HashSet<>();
    }

    /**
     * Posted after student counts are replaced or merged, with the classes whose counts changed.
     */
    public static class StudentNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        public Set<String> changedNotificationCountClassIds = new HashSet<>();
    }

    public static ClassNotificationCountManager getInstance() {
        return ourInstance;
    }

    /**
     * Keyed by class id.
     */
    private final Map<String, TeacherNotificationCount> mTeacherCounts = new HashMap<>();
    private final Map<String, StudentNotificationCount> mStudentCounts = new HashMap<>();
    private final Map<String, Integer> mAwaitingResponsePromptCounts = new HashMap<>();

    private ClassNotificationCountManager() {
    }

    private static String currentClassId() {
        // Null when no class is loaded. Lookups with a null key then find nothing, so the badges
        // of the current class read 0.
        return Session.getInstance().getClassObject() != null ? Session.getInstance().getClassObject().classId : null;
    }

    /**
     * When a class has both teacher and student counts, the teacher count is used.
     */
    private int notificationCountForClassId(String classId) {
        if (mTeacherCounts.containsKey(classId)) {
            return mTeacherCounts.get(classId).notificationCount;
        }
        return mStudentCounts.containsKey(classId) ? mStudentCounts.get(classId).notificationCount : 0;
    }

    /**
     * All classes' notifications, waiting posts and waiting parents, plus the messaging count.
     */
    @Override
    int count() {
        // With one teacher class at 2 notifications, 1 waiting post and 1 waiting parent, one
        // student class at 3 notifications, and a messaging badge of 4, the total is 2 + 1 + 1 + 3
        // + 4 = 11.
        int count = 0;
        for (TeacherNotificationCount c : mTeacherCounts.values()) {
            count += c.notificationCount + c.unapprovedItemCount + c.unapprovedParentCount;
        }
        for (StudentNotificationCount c : mStudentCounts.values()) {
            count += c.notificationCount;
        }
        return count + badgeCountForReloadedMessaging();
    }

    /**
     * The posts waiting for approval in the current class.
     */
    @Override
    int getHomeTabBadgeCount() {
        // Only teacher counts carry waiting posts, so student sessions always show 0 here.
        TeacherNotificationCount counts = mTeacherCounts.get(currentClassId());
        return counts != null ? counts.unapprovedItemCount : 0;
    }

    @Override
    void pushOnUnseenNotificationsCountChanged() {
        AppConfig.getInstance().getEventBus().post(new TotalUnseenNotificationsCountChangeEvent(notificationCountForClassId(currentClassId())));
    }

    /**
     * The inbox tab of a class shows its unseen notifications.
     */
    @Override
    void pushOnInboxTabBadgeCountChangeEvent() {
        AppConfig.getInstance().getEventBus().post(new TotalInboxTabCountChangeEvent(notificationCountForClassId(currentClassId())));
    }

    public int badgeCountForAwaitingResponsePrompt(String classId) {
        return badgeCountForMapAtKey(mAwaitingResponsePromptCounts, classId);
    }

    public void updateAwaitingResponsePromptNotificationCount(String classId, Integer count) {
        // Only the home tab badge is pushed, not the inbox or total badges.
        mAwaitingResponsePromptCounts.put(classId, count);
        pushOnHomeTabBadgeCountChangeEvent();
    }

    /**
     * The badges of one class: home tab, inbox tab, unseen notifications and the toolbar total.
     */
    public void pushOnBadgeCountUpdateEventsForClassId(String classId) {
        // The count is read once and used for both the inbox and the unseen-notification events.
        int notificationCount = notificationCountForClassId(classId);
        pushOnHomeTabBadgeCountChangeEvent();
        AppConfig.getInstance().getEventBus().post(new TotalInboxTabCountChangeEvent(notificationCount));
        AppConfig.getInstance().getEventBus().post(new TotalUnseenNotificationsCountChangeEvent(notificationCount));
        pushOnTotalNotificationCountChanged();
    }

    /**
     * One parent of the class was approved or declined, so one fewer waits.
     */
    public void approveOneParentForClassId(String classId) {
        TeacherNotificationCount counts = mTeacherCounts.get(classId);
        // The guard keeps the count from going below zero. Only the total badge is refreshed, not
        // the inbox or home tab.
        if (counts != null && counts.unapprovedParentCount > 0) {
            counts.unapprovedParentCount--;
            pushOnTotalNotificationCountChanged();
        }
    }

    public void resetTeacherCounts(Map<String, TeacherNotificationCount> counts, ReloadedNotificationCounts reloadedCounts) {
        // Clearing first means any class missing from the new map loses its counts. The merge flag
        // is false, so no changed classes are reported.
        mTeacherCounts.clear();
        mergeTeacherCounts(counts, reloadedCounts, false);
    }

    public void resetStudentCounts(Map<String, StudentNotificationCount> counts, ReloadedNotificationCounts reloadedCounts) {
        mStudentCounts.clear();
        mergeStudentCounts(counts, reloadedCounts, false);
    }

    /**
     * Replaces the counts of the classes given; a notification merge also tells which changed.
     */
    public void mergeTeacherCounts(Map<String, TeacherNotificationCount> counts, ReloadedNotificationCounts reloadedCounts, boolean isNotificationMergeEvent) {
        updateReloadedNotificationCountsIfNeeded(reloadedCounts);
        TeacherNotificationCountDidRefreshEvent event = new TeacherNotificationCountDidRefreshEvent();
        if (counts != null) {
            for (Map.Entry<String, TeacherNotificationCount> entry : counts.entrySet()) {
                // put returns the previous entry, which is used to detect changes. A class seen
                // for the first time counts as changed even if its count is 0.
                TeacherNotificationCount old = mTeacherCounts.put(entry.getKey(), entry.getValue());
                if (isNotificationMergeEvent && (old == null || old.notificationCount != entry.getValue().notificationCount)) {
                    event.changedNotificationCountClassIds.add(entry.getKey());
                }
                if (isNotificationMergeEvent && (old == null || old.unapprovedItemCount != entry.getValue().unapprovedItemCount)) {
                    event.changedUnapprovedItemCountClassId.add(entry.getKey());
                }
            }
        }
        // Posted even when counts is null. Afterwards, badges are pushed for the current class,
        // whichever classes actually changed.
        AppConfig.getInstance().getEventBus().post(event);
        pushOnBadgeCountUpdateEventsForClassId(currentClassId());
    }

    public void mergeStudentCounts(Map<String, StudentNotificationCount> counts, ReloadedNotificationCounts reloadedCounts, boolean isNotificationMergeEvent) {
        updateReloadedNotificationCountsIfNeeded(reloadedCounts);
        StudentNotificationCountDidRefreshEvent event = new StudentNotificationCountDidRefreshEvent();
        if (counts != null) {
            for (Map.Entry<String, StudentNotificationCount> entry : counts.entrySet()) {
                StudentNotificationCount old = mStudentCounts.put(entry.getKey(), entry.getValue());
                if (isNotificationMergeEvent && (old == null || old.notificationCount != entry.getValue().notificationCount)) {
                    event.changedNotificationCountClassIds.add(entry.getKey());
                }
            }
        }
        AppConfig.getInstance().getEventBus().post(event);
        pushOnBadgeCountUpdateEventsForClassId(currentClassId());
    }

    @Override
    public void mergeCountsWithNotification(FCMNotification notification) {
        Session session = Session.getInstance();
        // Notifications are ignored when there is no valid session and in parent sessions.
        if (!session.hasValidSession() || session.isParentSession()) {
            return;
        }
        // A messaging notification updates only the reloaded counts and the total badge. It then
        // leaves at the next check, because its category is not CLASS.
        if (notification.getCategory() == FCMNotification.Category.RELOADED_MESSAGING) {
            updateReloadedNotificationCountsIfNeeded(notification.getReloadedNotificationCounts());
            pushOnTotalNotificationCountChanged();
        }
        if (notification.getCategory() != FCMNotification.Category.CLASS) {
            return;
        }
        // Teacher sessions merge teacher counts; every other remaining session merges student
        // counts.
        if (session.isTeacherSession()) {
            mergeTeacherCounts(notification.getTeacherNotificationCounts(), notification.getReloadedNotificationCounts(), true);
        } else {
            mergeStudentCounts(notification.getStudentNotificationCounts(), notification.getReloadedNotificationCounts(), true);
        }
    }

    @Override
    public void reset() {
        // Besides this class's maps, it also clears the inherited new-items feed indicator.
        super.reset();
        mTeacherCounts.clear();
        mStudentCounts.clear();
        mAwaitingResponsePromptCounts.clear();
        mShowNewItemsFeedIndicator = false;
    }
}
