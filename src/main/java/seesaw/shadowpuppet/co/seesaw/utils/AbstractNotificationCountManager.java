/*
 * Base for notification badge bookkeeping: subclasses supply the total count, the home tab count
 * and the merging of incoming notifications. This class derives the main-app and messaging badges
 * from those counts and posts change events on the app-wide event bus. The messaging count comes
 * from the last accepted ReloadedNotificationCounts, and reset clears it so the messaging badge
 * falls to 0. The abstract methods are package-private, so implementations must live in this
 * package.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import java.util.Collection;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.ReloadedNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;

public abstract class AbstractNotificationCountManager {

    public static final String KEY_UNSEEN_ITEMS_COUNT_CLEAR_ALL = "key_unseen_items_count_clear_all";

    protected ReloadedNotificationCounts mReloadedNotificationCounts;
    protected boolean mShowNewItemsFeedIndicator;
    /**
     * Volatile so a read on any thread sees the latest write. This class only reads it; subclasses
     * are left to assign it.
     */
    protected volatile int mTotalUnseenItemsCount;

    /**
     * Main-app badge excludes messaging: count() of 7 with messagingCount 3 gives 4.
     */
    public int badgeCountForMainApp() {
        int notificationCount = count();
        int messagingCount = badgeCountForReloadedMessaging();
        return notificationCount - messagingCount;
    }

    /**
     * A key that is not in the map yields 0.
     */
    public int badgeCountForMapAtKey(Map<String, Integer> notificationsMap, String key) {
        if (notificationsMap.containsKey(key)) {
            return notificationsMap.get(key);
        }
        return 0;
    }

    public int badgeCountForReloadedMessaging() {
        if (mReloadedNotificationCounts != null) {
            return mReloadedNotificationCounts.messagingCount;
        }
        return 0;
    }

    /**
     * Adds or replaces: current 5 with new 2 gives 7 when adding and 2 otherwise.
     */
    protected int updateCounter(int currentValue, int newValue, boolean shouldAddValue) {
        if (shouldAddValue) {
            return currentValue+newValue;
        }
        return newValue;
    }

    /**
     * Sums all map values; a null or empty map gives 0.
     */
    public static int getNotificationMapCount(Map<String, Integer> notificationsMap) {
        int notificationsCount = 0;
        if (notificationsMap != null) {
            Collection<Integer> notificationValues = notificationsMap.values();
            for (Integer i : notificationValues) {
                notificationsCount += i.intValue();
            }
        }
        return notificationsCount;
    }

    abstract int count();
    abstract void mergeCountsWithNotification(FCMNotification notification);
    abstract int getHomeTabBadgeCount();
    abstract void pushOnUnseenNotificationsCountChanged();
    abstract void  pushOnInboxTabBadgeCountChangeEvent();

    public int getTotalUnseenItemsCount() {
        return mTotalUnseenItemsCount;
    }

    /**
     * The toolbar event carries no count, only the signal that it changed.
     */
    public void pushOnTotalNotificationCountChanged() {
        com.google.common.eventbus.EventBus eventBus = AppConfig.getInstance().getEventBus();
        eventBus.post(new TotalToolbarBadgeCountChangeEvent());
    }

    public void pushOnHomeTabBadgeCountChangeEvent() {
        com.google.common.eventbus.EventBus eventBus = AppConfig.getInstance().getEventBus();
        // The home tab count is computed by the subclass at the moment of posting.
        eventBus.post(new TotalHomeTabCountChangeEvent(getHomeTabBadgeCount()));
    }

    public void pushOnNewUnseenItemEvent() {
        com.google.common.eventbus.EventBus eventBus = AppConfig.getInstance().getEventBus();
        eventBus.post(new NewUnseenItemEvent());
    }

    public void pushRequestRefreshInboxEvent() {
        com.google.common.eventbus.EventBus eventBus = AppConfig.getInstance().getEventBus();
        eventBus.post(new RequestRefreshInboxEvent());
    }

    public boolean isShouldShowNewFeedItemsIndicator() {
        return mShowNewItemsFeedIndicator;
    }

    public void setShouldShowNewFeedItemsIndicator(boolean shouldShowNewFeedItemsIndicator) {
        this.mShowNewItemsFeedIndicator = shouldShowNewFeedItemsIndicator;
    }

    public void reset() {
        mReloadedNotificationCounts = null;
    }

    /**
     * Null input or a negative messaging count is ignored, keeping the previous counts.
     */
    public void updateReloadedNotificationCountsIfNeeded(ReloadedNotificationCounts reloadedNotificationCounts) {
        if (reloadedNotificationCounts != null && reloadedNotificationCounts.messagingCount >= 0) {
            mReloadedNotificationCounts = reloadedNotificationCounts;
        }
    }

    // Events
    public static class TotalToolbarBadgeCountChangeEvent {}

    /**
     * Contains the total count of notifications
     * shown as badge on the home tab button.
     */
    public static class TotalHomeTabCountChangeEvent {
        private final int mCount;

        private TotalHomeTabCountChangeEvent(int badgeCount) {
            mCount = badgeCount;
        }

        public int getCount() {
            return mCount;
        }
    }

    public static class TotalInboxTabCountChangeEvent {
        private final int mCount;
        protected TotalInboxTabCountChangeEvent(int unreadMessagesCount) {
            mCount = unreadMessagesCount;
        }
        public int getCount() {
            return mCount;
        }
    }

    public static class TotalUnseenNotificationsCountChangeEvent {
        private final int mCount;
        public TotalUnseenNotificationsCountChangeEvent(int count) {
            mCount = count;
        }
    }

    public static class NotificationCountManagerDidRefreshEvent {}

    public static class NewUnseenItemEvent {}

    public static class IncomingInboxMessageEvent {
        private final String mConversationId;
        public IncomingInboxMessageEvent(String conversationId) {
            mConversationId = conversationId;
        }

        public String getConversationId() {
            return mConversationId;
        }
    }

    public static class TotalUnreadMessagesCountChangeEvent {
        private final int mCount;
        public TotalUnreadMessagesCountChangeEvent(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }

    public static class RequestRefreshInboxEvent {}

}
