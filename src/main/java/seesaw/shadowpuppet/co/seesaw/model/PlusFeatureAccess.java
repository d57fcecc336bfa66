package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Which Plus features the server grants the current user or class. Nothing here grants access by
 * itself: a missing value means no access.
 */
public class PlusFeatureAccess extends APIObject {

    public enum DraftAccess {
        @SerializedName("enabled")
        ENABLED,
        @SerializedName("disabled")
        DISABLED;

        public static boolean isDraftsEnabled(DraftAccess draftAccess) {
            return draftAccess == ENABLED;
        }
    }

    /**
     * Handed to the creative tools as it came from the server.
     */
    @SerializedName("multipage_access")
    public HashMap<String, Object> multipageAccess;

    @SerializedName("draft_access")
    public DraftAccess draftAccess;

    public DraftAccess getDraftAccess() {
        return draftAccess;
    }

    public boolean isDraftAccessEnabled() {
        return DraftAccess.isDraftsEnabled(draftAccess);
    }

    @Override
    protected String id() {
        return null;
    }
}
