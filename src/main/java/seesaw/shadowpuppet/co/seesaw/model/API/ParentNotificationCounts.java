/*
 * Gson-mapped parent notification totals: one overall unseen count and a map of unseen items per
 * child; it has no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A parent's unseen notifications, and unseen items per child.
 */
public class ParentNotificationCounts extends APIObject {

    @SerializedName("notification_count")
    public int notificationCount;

    /**
     * Keyed by child id. A child missing from the map gives null from get, so unboxing that result
     * throws.
     */
    @SerializedName("unseen_item_count_by_child_id")
    public Map<String, Integer> unseenItemCountByChildId;

    @Override
    protected String id() {
        return null;
    }
}
