/*
 * Keeps the family badge counts: parent activity notifications, unseen feed items per child,
 * unread conversation messages and unseen notifications, plus the totals inherited from the
 * abstract manager. Server snapshots come in through mergeParentCounts, either from an API
 * response or from a class push routed by mergeCountsWithNotification, and they replace the parent
 * and per-child counts in full. The update and reset methods adjust single totals between
 * snapshots. Each change that alters a badge is followed by a matching event posted on the app
 * event bus, and a single eagerly built instance holds all of this state.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.ParentNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.ReloadedNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;

public class FamilyNotificationCountManager extends AbstractNotificationCountManager {

    private static final String LOG_TAG = FamilyNotificationCountManager.class.getSimpleName();

    /**
     * Built when the class loads, so reset and the event-bus registration run once before
     * getInstance can hand the object out.
     */
    private static FamilyNotificationCountManager ourInstance = new FamilyNotificationCountManager();

    /**
     * Its fields keep their defaults (false, empty) unless the merge came from a push
     * notification, in which case they record what changed.
     */
    public static class ParentNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        public boolean notificationCountChanged = false;
        /**
         * Lists children that are new or whose count differs in the incoming snapshot; children
         * missing from the snapshot are not listed.
         */
        public List<String> childUnseenItemCountChanged = Lists.newArrayList();
    }

    public static FamilyNotificationCountManager getInstance() {
        return ourInstance;
    }

    // Total unread direct conversations across the family
    private volatile int mFamilyTotalUnreadConversationMessagesCount;

    // Total unread direct conversations by conversation id
    private Map<String, Integer> mConversationCountMap;

    // Total unseen notifications across the family
    private volatile int mFamilyTotalUnseenNotificationsCount;

    /**
     * mergeParentCounts also writes this server value into mFamilyTotalUnseenNotificationsCount,
     * and the two can then drift apart through updateFamTotalUnseenNotificationsCount.
     */
    private int mParentNotificationCount;

    /**
     * A cleared child is set to 0 rather than removed, so its key stays until the next merge or
     * reset.
     */
    private Map<String, Integer> mUnseenItemCountByChildId;

    protected FamilyNotificationCountManager() {
        // Runs before registration, so both maps exist before the bus can deliver anything to this
        // object.
        reset();

        // Register for self
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public int count() {
        int count = 0;

        // Only parent sessions add the per-child counts, but the reloaded-messaging count is added
        // for any session: parent count 2, children {a:1, b:3} and reloaded badge 4 give 10, and
        // the same state outside a parent session gives 4.
        if (Session.getInstance().isParentSession()) {
            count += mParentNotificationCount;
            for (Integer c : mUnseenItemCountByChildId.values()) {
                count += c;
            }
        }

        count += badgeCountForReloadedMessaging();

        return count;
    }

    public int badgeCountForParentActivityCenter() {
        return mParentNotificationCount;
    }

    public int badgeCountForUnseenChildItem(String childId) {
        return badgeCountForMapAtKey(mUnseenItemCountByChildId, childId);
    }

    @Override
    public int getHomeTabBadgeCount() {
        // Returns the stored inherited total, not a live sum of the per-child map.
        return mTotalUnseenItemsCount;
    }

    public int getFamilyTotalUnseenNotificationsCount() {
        return mFamilyTotalUnseenNotificationsCount;
    }

    public int getBadgeCountForInboxTab() {
        // With 3 unread messages and 2 unseen notifications the tab shows 5, or only 2 when the
        // inbox is hidden for the class.
        if (Session.getInstance().shouldHideMessagingInboxForCurrentClass()) {
            return mFamilyTotalUnseenNotificationsCount;
        } else {
            return mFamilyTotalUnreadConversationMessagesCount
                    + mFamilyTotalUnseenNotificationsCount;
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map getConversationsCountsMap() {
        return mConversationCountMap;
    }

    /**
     * Leaves the family total unchanged; calling updateTotalUnreadConversationMessagesCount(Map)
     * afterwards recomputes the total and notifies listeners.
     */
    public Map addCountToConversationCountMap(String conversationId) {

        if (mConversationCountMap.containsKey(conversationId))
        {
            int count = mConversationCountMap.get(conversationId);
            mConversationCountMap.put(conversationId, count + 1);
        }
        else {
            mConversationCountMap.put(conversationId, 1);// conversation count is 1
        }

        return mConversationCountMap;
    }

    public Map removeCountFromConversationCountMap(String conversationId) {
        if (mConversationCountMap != null) {
            // Zeroes the entry instead of removing it, which adds the key if it was absent.
            mConversationCountMap.put(conversationId, 0);
        }

        return mConversationCountMap;
    }

    public int getFamilyTotalUnreadConversationMessagesCount() {
        return mFamilyTotalUnreadConversationMessagesCount;
    }

    @Override
    public void pushOnInboxTabBadgeCountChangeEvent() {
        // Push badge count for messaging tab
        int messagingTabCount = getBadgeCountForInboxTab();
        AppConfig.getInstance().getEventBus().post(new TotalInboxTabCountChangeEvent(messagingTabCount));
    }

    public void pushOnUnreadMessagesChangeEvent() {
        AppConfig.getInstance().getEventBus().post(new TotalUnreadMessagesCountChangeEvent(getFamilyTotalUnreadConversationMessagesCount()));
    }

    @Override
    public void pushOnUnseenNotificationsCountChanged() {
        AppConfig.getInstance().getEventBus().post(new TotalUnseenNotificationsCountChangeEvent(getFamilyTotalUnseenNotificationsCount()));
    }

    @Override
    public void reset() {
        // The maps are replaced with new instances, so a map handed out earlier no longer follows
        // this manager.
        super.reset();

        mParentNotificationCount = 0;
        mUnseenItemCountByChildId = new HashMap<>();
        mConversationCountMap = new HashMap<>();

        // Default behavior:
        // does not show new items indicator upon sign in
        mShowNewItemsFeedIndicator = false;
    }

    public void resetFamilyTotalUnseenItemsCount() {
        mTotalUnseenItemsCount = 0;
        // Goes through the clear-all key, so child keys remain with value 0.
        clearUnseenChildItemCount("key_unseen_items_count_clear_all");
        pushOnHomeTabBadgeCountChangeEvent();
    }

    public void resetFamilyUnseenItemsCountForChild(String childId) {
        clearUnseenChildItemCount(childId);
        // The total is rebuilt after the clear: clearing a in {a:2, b:3} leaves a total of 3.
        recountFamTotalUnseenItemsCount();
        pushOnHomeTabBadgeCountChangeEvent();
    }

    public void clearUnseenChildItemCount(String childId) {
        if (childId != null && childId.equals("key_unseen_items_count_clear_all")) {
            // Calling put on an existing key only replaces its value, so doing it while iterating
            // keySet leaves the map's structure intact.
            for (String key : mUnseenItemCountByChildId.keySet()) {
                mUnseenItemCountByChildId.put(key, 0);
            }
        }
        else {
            // Any other id, including one not yet present, gets a 0 entry.
            mUnseenItemCountByChildId.put(childId, 0);
        }
        AppConfig.getInstance().getEventBus().post(new ParentNotificationCountDidRefreshEvent());
    }

    public void updateFamTotalUnseenItemsCount(int count, boolean set) {
        // Nothing is posted when the value from updateCounter equals the current total.
        int newCount = updateCounter(mTotalUnseenItemsCount, count, set);

        if (newCount != mTotalUnseenItemsCount) {
            boolean didIncrease = newCount > mTotalUnseenItemsCount;
            mTotalUnseenItemsCount = newCount;
            Log.d(LOG_TAG, "Unseen fam items count changed: " + newCount);
            pushOnHomeTabBadgeCountChangeEvent();
            // Only an increase counts as a new item: going from 3 to 5 posts both events, while
            // going from 5 to 2 posts only the home-tab event.
            if (didIncrease) {
                pushOnNewUnseenItemEvent();
            }
        }
    }

    public void updateFamTotalUnseenNotificationsCount(int count, boolean set) {
        int newCount = updateCounter(mFamilyTotalUnseenNotificationsCount, count, set);

        if (mFamilyTotalUnseenNotificationsCount != newCount) {
            // Assigned before the pushes, because getBadgeCountForInboxTab reads this field back.
            mFamilyTotalUnseenNotificationsCount = newCount;
            Log.d(LOG_TAG, "Unsee fam notifications count changed: " + newCount);
            pushOnInboxTabBadgeCountChangeEvent();
            pushOnUnseenNotificationsCountChanged();
        }
    }

    /**
     * Posts nothing; callers post the home-tab event themselves.
     */
    public void recountFamTotalUnseenItemsCount() {
        int newCount = 0;
        for (int v : mUnseenItemCountByChildId.values()) {
            newCount += v;
        }

        mTotalUnseenItemsCount = newCount;
    }

    public void updateTotalUnreadConversationMessagesCount(int count, boolean set, Map conversationMap) {
        // The caller's map is stored as given, but the total comes only from count and set.
        if (conversationMap != null) {
            mConversationCountMap = conversationMap;
        }

        int newCount = updateCounter(mFamilyTotalUnreadConversationMessagesCount, count, set);

        if (mFamilyTotalUnreadConversationMessagesCount != newCount) {
            mFamilyTotalUnreadConversationMessagesCount = newCount;
            Log.d(LOG_TAG, "Unread fam msgs count changed: " + newCount);
            pushOnInboxTabBadgeCountChangeEvent();
            pushOnUnreadMessagesChangeEvent();
        }
    }

    public void updateTotalUnreadConversationMessagesCount(Map conversationMap) {
        if (conversationMap == null) {
            return;
        }

        mConversationCountMap = conversationMap;

        int conversationsCount = 0;
        // The total is the sum of the values, so {c1:2, c2:0, c3:1} gives 3.
        for (int v : mConversationCountMap.values()) {
            conversationsCount += v;
        }

        if (mFamilyTotalUnreadConversationMessagesCount != conversationsCount) {
            mFamilyTotalUnreadConversationMessagesCount = conversationsCount;
            pushOnInboxTabBadgeCountChangeEvent();
            pushOnUnreadMessagesChangeEvent();
        }
    }

    public void mergeParentCounts(ParentNotificationCounts counts, ReloadedNotificationCounts reloadedCounts) {
        mergeParentCounts(counts, reloadedCounts, false);
    }

    private void mergeParentCounts(ParentNotificationCounts counts, ReloadedNotificationCounts reloadedCounts, boolean isNotificationMergeEvent) {
        if (counts == null) {
            // A null snapshot also skips the reloaded counts.
            return;
        }

        updateReloadedNotificationCountsIfNeeded(reloadedCounts);

        ParentNotificationCountDidRefreshEvent didRefreshEvent = new ParentNotificationCountDidRefreshEvent();
        // The diff has to run before the writes below, because it compares the old state with the
        // incoming one.
        if (isNotificationMergeEvent) {
            didRefreshEvent.notificationCountChanged = mParentNotificationCount != counts.notificationCount;
            MapDifference<String, Integer> unseenItemCountDiffs = Maps.difference(mUnseenItemCountByChildId, counts.unseenItemCountByChildId);
            didRefreshEvent.childUnseenItemCountChanged.addAll(unseenItemCountDiffs.entriesOnlyOnRight().keySet());
            didRefreshEvent.childUnseenItemCountChanged.addAll(unseenItemCountDiffs.entriesDiffering().keySet());
        }

        mFamilyTotalUnseenNotificationsCount = mParentNotificationCount = counts.notificationCount;
        mUnseenItemCountByChildId.clear();
        // The conversation map is emptied, but the unread-message total keeps its value.
        mConversationCountMap.clear();
        // Clearing and then calling putAll keeps the same map object in place.
        mUnseenItemCountByChildId.putAll(counts.unseenItemCountByChildId);


        AppConfig.getInstance().getEventBus().post(didRefreshEvent);

        pushOnUnseenNotificationsCountChanged();
        pushOnInboxTabBadgeCountChangeEvent();
        pushOnTotalNotificationCountChanged();
    }

    @Override
    public void mergeCountsWithNotification(FCMNotification notification) {
        Session currentSession = Session.getInstance();
        if (!currentSession.hasValidSession()) {
            return;
        }

        // After a reloaded-messaging push, the category check below returns.
        if (notification.getCategory() == FCMNotification.Category.RELOADED_MESSAGING) {
            updateReloadedNotificationCountsIfNeeded(notification.getReloadedNotificationCounts());
            pushOnTotalNotificationCountChanged();
        }


        if (notification.getCategory() != FCMNotification.Category.CLASS) {
            return;
        }

        // Only parent sessions merge, and the diff flag is set so listeners learn which counts
        // changed.
        if (currentSession.isParentSession()) {
            mergeParentCounts(notification.getParentNotificationCounts(), notification.getReloadedNotificationCounts(), true);
        }
    }
}
