/*
 * Activity-center page of notification rows in titled sections, specialised per role by the nested
 * subclasses.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

/**
 * A page of the activity center, one kind per role, each with the role's notification counts.
 */
public class NotificationSectionDataResponse extends SectionDataResponse<NotificationInfoResponse.Notification> {

    /**
     * Counts for a parent; a missing JSON key leaves the field null.
     */
    public static class ParentNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @SerializedName("notification_counts")
        public ParentNotificationCounts notificationCounts;
    }

    /**
     * Counts for a student in one class.
     */
    public static class StudentNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @SerializedName("notification_counts")
        public StudentNotificationCount notificationCounts;
    }

    /**
     * All three subclasses read the same "notification_counts" key, so the role-specific subclass
     * must be chosen at parse time.
     */
    public static class TeacherNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @SerializedName("notification_counts")
        public TeacherNotificationCount notificationCounts;
    }
}
