package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.net.Uri;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.ParentNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.ReloadedNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

/**
 * {@link FCMNotification} stores the data (extras) that were bundled with a class/user notification.
 */

public class FCMNotification implements Serializable {
    public static String ALL_CHANNEL_ID = "all_channel_id";
    private String mMessage;
    private String mActionUri;
    private String mNotificationId;
    private String mClassId = null;
    /**
     * -1 marks a count that was absent from the extras or could not be parsed as an int.
     */
    private int mNotificationCount = -1;
    private int mUnapprovedItemCount = -1;
    private int mUnapprovedParentCount = -1;
    private int mBadgeCount;
    private boolean mHasUnseenItems;
    /**
     * Keys are item ids and values are their unseen counts, decoded from the "uic" JSON. The field
     * stays null when the extras have no "uic" key.
     */
    private Map<String, Integer> mUnseenItemCount;

    private int mReloadedMessagingCount = -1;

    /**
     * Stays UNKNOWN unless the "category" extra exactly matches the name of one of the other
     * constants.
     */
    private Category mCategory = Category.UNKNOWN;
    private  HashMap<String, String> mSourceMap;
    
    public enum Category {
        UNKNOWN, CLASS, USER, RELOADED_MESSAGING
    }

    /*
     valid action types
     */
    public static final String VIEW_ITEM_ACTION_TYPE = "view_item";
    public static final String VIEW_ITEM_COMMENTS_ACTION_TYPE = "comments";
    public static final String VIEW_APPROVAL_FEED_ACTION_TYPE = "approvalf";
    public static final String VIEW_CLASS_NOTIFICATIONS_TYPE = "c_nc";
    public static final String VIEW_PARENT_NOTIFICATIONS_TYPE = "p_nc";
    public static final String VIEW_UNAPPROVED_PARENTS_TYPE = "paq";
    public static final String VIEW_CLASS_CONVERSATION = "convo_c";
    public static final String VIEW_FAMILY_CONVERSATION = "convo_p";
    public static final String ACCOUNT_SETTINGS_TYPE = "accnt_set";

    public FCMNotification(Map<String, String> extras) {
        // The extras are copied before they are read, so later changes to the caller's map do not
        // reach the map returned by getSourceMap.
        mSourceMap = new HashMap<>(extras);
        mMessage = extras.get("message");
        mActionUri = extras.get("action");
        mNotificationId = extras.get("id");

        if (extras.get("uic") != null) {
            // Unseen item counts arrive as a JSON object keyed by item id.
            final Type mapType = new TypeToken<Map<String, Integer>>(){}.getType();
            // For example, uic = {"a1":2,"b7":0} decodes to a map with two entries.
            // mHasUnseenItems is set whenever the key is present, whatever the decoded map holds.
            mUnseenItemCount = new Gson().fromJson(extras.get("uic"), mapType);
            mHasUnseenItems = true;
        }

        try {
            // Integer.parseInt throws NumberFormatException for a null string as well as for bad
            // text. A missing "badge_count" and a value like "abc" therefore both end as -1, while
            // "5" gives 5. The same pattern repeats for "nc", "ui", "up" and "rmc".
            mBadgeCount = Integer.parseInt(extras.get("badge_count"));
        } catch (NumberFormatException e) {
            mBadgeCount = -1;
        }

        try {
            mNotificationCount = Integer.parseInt(extras.get("nc"));
            Log.d("FCMNotification", "Notification count = " + mNotificationCount);
        } catch (NumberFormatException e) {
            mNotificationCount = -1;
        }

        try {
            mUnapprovedItemCount = Integer.parseInt(extras.get("ui"));
        } catch (NumberFormatException e) {
            mUnapprovedItemCount = -1;
        }

        try {
            mUnapprovedParentCount = Integer.parseInt(extras.get("up"));
        } catch (NumberFormatException e) {
            mUnapprovedParentCount = -1;
        }

        try {
            mReloadedMessagingCount = Integer.parseInt(extras.get("rmc"));
        } catch (NumberFormatException e) {
            mReloadedMessagingCount = -1;
        }

        mClassId = extras.get("c");

        String category = extras.get("category");
        if (category != null) {
            // The comparison is case-sensitive, so "class" leaves the category UNKNOWN.
            if (category.equals("CLASS")) {
                mCategory = Category.CLASS;
            } else if (category.equals("USER")) {
                mCategory = Category.USER;
            } else if (category.equals("RELOADED_MESSAGING")) {
                mCategory = Category.RELOADED_MESSAGING;
            }
        }
    }

    /**
     * Generates a deep linking URI that can be used by other activities to perform navigation to
     * specific activities in the app.
     *
     * @return Properly formed deep linking URI, null if there's an error in parsing the action
     * bundle.
     */
    public Uri generateDeepLinkingUri() {
        // Parse the actionType.
        String actionType = null;
        String itemId = null;
        String classId = null;
        try {
            URI uri = new URI(mActionUri);
            actionType = uri.getAuthority();

            Map<String, String> queryMap = Utils.getQueryParams(uri);
            // "id" takes precedence over "conversationId" when both are present. classId is read
            // separately and is used only for class conversations.
            if (queryMap.containsKey("id")) {
                itemId = queryMap.get("id");
            } else if (queryMap.containsKey("conversationId")) {
                itemId = queryMap.get("conversationId");
            }
            if (queryMap.containsKey("classId")) {
                classId = queryMap.get("classId");
            }

        } catch (URISyntaxException e) {
            Log.e("SEESAW-PARENTS", "Unsupported Action URL! " + mActionUri);
        } catch (NullPointerException e) {
            // Missing action or query data; handled by the checks below.
        }

        // actionType is still null here when mActionUri is null, fails to parse, or has no
        // authority.
        if (actionType == null) {
            // No valid actionType means we can't properly use a deep-link to view the correct activity.
            return null;
        }

        // This list and the branches below must be kept in step: an action type added to only one
        // of them still yields null.
        List<String> supportedActions = Lists.newArrayList(VIEW_ITEM_ACTION_TYPE,
                VIEW_ITEM_COMMENTS_ACTION_TYPE,
                VIEW_APPROVAL_FEED_ACTION_TYPE,
                VIEW_CLASS_NOTIFICATIONS_TYPE,
                VIEW_PARENT_NOTIFICATIONS_TYPE,
                VIEW_UNAPPROVED_PARENTS_TYPE,
                VIEW_CLASS_CONVERSATION,
                VIEW_FAMILY_CONVERSATION,
                ACCOUNT_SETTINGS_TYPE);
        if (!supportedActions.contains(actionType)) {
            return null;
        }

        String uriString;
        if (actionType.equals(VIEW_ITEM_ACTION_TYPE) && itemId != null) {
            uriString = String.format("app_redirect/item/%s",
                                      itemId);
        } else if (actionType.equals(VIEW_ITEM_COMMENTS_ACTION_TYPE) && itemId != null) {
            uriString = String.format("app_redirect/comments/%s", itemId);
        } else if (actionType.equals(VIEW_APPROVAL_FEED_ACTION_TYPE) && itemId != null) {
            uriString = String.format("app_redirect/teacher_settings/unapproved_items/%s", itemId);
        } else if (actionType.equals(VIEW_CLASS_NOTIFICATIONS_TYPE) && itemId != null) {
            uriString = String.format("app_redirect/class_notifications/%s", itemId);
        } else if (actionType.equals(VIEW_PARENT_NOTIFICATIONS_TYPE)) {
            // Family notifications don't have an ID associated with them
            uriString = "app_redirect/parent/notifications";
        } else if (actionType.equals(VIEW_UNAPPROVED_PARENTS_TYPE) && itemId != null) {
            uriString = String.format("app_redirect/teacher_settings/unapproved_parents/%s", itemId);
        } else if (actionType.equals(VIEW_CLASS_CONVERSATION) && itemId != null && classId != null) {
            uriString = String.format("app_redirect/inbox/class/%s/conversation/%s", classId, itemId);
        } else if (actionType.equals(VIEW_FAMILY_CONVERSATION) && itemId != null) {
            uriString = String.format("app_redirect/inbox/family/conversation/%s", itemId);
        } else if (actionType.equals(ACCOUNT_SETTINGS_TYPE)) {
            uriString = "app_redirect/account_settings";
        } else {
            // Unsupported action
            return null;
        }

        String scheme = "sp://";

        return Uri.parse(scheme + uriString);
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    public Category getCategory() {
        return mCategory;
    }

    public String getClassId() {
        return mClassId;
    }

    /**
     * Returns an empty string rather than null when there is no action or no conversationId
     * parameter. Unlike generateDeepLinkingUri, it does not fall back on the "id" parameter.
     */
    public String getConversationId() {
        String id = "";
        if (mActionUri != null) {
            try {
                URI uri = new URI(mActionUri);
                Map<String, String> queryMap = Utils.getQueryParams(uri);

                if ((queryMap != null) && queryMap.containsKey("conversationId")) {
                    id = queryMap.get("conversationId");
                }
            } catch (URISyntaxException e) {
                Log.e("SEESAW-PARENTS", "Not valid URI " + mActionUri);
            }
        }

        return id;
    }

    public String getMessage() {
        return mMessage;
    }


    public int getNotificationCount() { return mNotificationCount; }


    public String getNotificationId() {
        return mNotificationId;
    }

    public ParentNotificationCounts getParentNotificationCounts() {
        ParentNotificationCounts counts = new ParentNotificationCounts();
        // Math.max turns the -1 fallback into 0, so a missing "nc" reads as zero notifications.
        // The unseen map is handed over by reference, not copied.
        counts.notificationCount = Math.max(0, mNotificationCount);
        counts.unseenItemCountByChildId = mUnseenItemCount;
        return counts;
    }

    public ReloadedNotificationCounts getReloadedNotificationCounts() {
        ReloadedNotificationCounts counts = new ReloadedNotificationCounts();
        // There is no clamping here, so a missing or invalid "rmc" reaches callers as -1.
        counts.messagingCount = mReloadedMessagingCount;
        return counts;
    }

    public Map<String, StudentNotificationCount> getStudentNotificationCounts() {
        // Student counts are keyed by class id, so null is returned when there is no "c" extra.
        // Otherwise the map holds exactly one entry.
        if (mClassId == null) {
            return null;
        }

        StudentNotificationCount counts = new StudentNotificationCount();
        counts.notificationCount = Math.max(0, mNotificationCount);

        Map<String, StudentNotificationCount> classToCounts = Maps.newHashMap();
        classToCounts.put(mClassId, counts);

        return classToCounts;
    }

    public Map<String, TeacherNotificationCount> getTeacherNotificationCounts() {
        if (mClassId == null) {
            return null;
        }

        TeacherNotificationCount counts = new TeacherNotificationCount();
        counts.notificationCount = Math.max(0, mNotificationCount);
        // For example, "nc"="4", no "ui" and "up"="x" give counts of 4, 0 and 0.
        counts.unapprovedItemCount = Math.max(0, mUnapprovedItemCount);
        counts.unapprovedParentCount = Math.max(0, mUnapprovedParentCount);

        Map<String, TeacherNotificationCount> classToCounts = Maps.newHashMap();
        classToCounts.put(mClassId, counts);

        return classToCounts;
    }

    /**
     * Retrieve a dict where valid string key-value mappings are of the form "item_id": int_val.
     *
     * NOTE: return value may be null if data is badly formatted, it is on users to check if it is valid.
     */
    public Map getUnseenItemsMap() {
        // Returns the field itself, not a copy; it is null when the extras had no "uic" key.
        return mUnseenItemCount;
    }

    public HashMap<String, String> getSourceMap() {
        return mSourceMap;
    }

    public boolean hasAction() {
        return mActionUri != null;
    }

    public boolean hasUnseenItems() {
        return mHasUnseenItems;
    }

    public boolean isReloadedNotification() {
        if (mActionUri != null && mActionUri.startsWith("r://")) {
            return true;
        }

        return false;
    }
}
