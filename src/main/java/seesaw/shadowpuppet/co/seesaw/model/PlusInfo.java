package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * The user's Plus subscription as the server reports it, with which feature introductions (NUX)
 * may still be shown. Plus is on only for a trial or an active subscription.
 */
public class PlusInfo extends APIObject {

    public enum PlusStatus {
        @SerializedName("none")
        NONE,
        @SerializedName("trial")
        TRIAL,
        @SerializedName("active")
        ACTIVE,
        @SerializedName("expired")
        EXPIRED
    }

    /**
     * The feature introductions the server counts views of; one per flag of VisibleNux.
     */
    public enum NuxType {
        @SerializedName("send_to_draft")
        SEND_TO_DRAFT,
        @SerializedName("draft_item")
        DRAFT_ITEM,
        @SerializedName("private_item")
        PRIVATE_ITEM,
        @SerializedName("private_note")
        PRIVATE_NOTE,
        @SerializedName("assessment")
        ASSESSMENT,
        @SerializedName("multipage")
        MULTIPAGE;

        /**
         * Takes a PlusPromoActivity.DisplayContentType by its constant name; the three multipage
         * contents share one introduction, and contents with none (GENERIC) give null.
         */
        public static NuxType getTypeForPromoDisplayContent(Enum<?> displayContentType) {
            if (displayContentType == null) {
                return null;
            }
            switch (displayContentType.name()) {
                case "SEND_BACK":
                    return SEND_TO_DRAFT;
                case "SAVE_AS_DRAFT":
                    return DRAFT_ITEM;
                case "PRIVATE_FOLDER":
                    return PRIVATE_ITEM;
                case "PRIVATE_NOTES":
                    return PRIVATE_NOTE;
                case "SKILLS":
                    return ASSESSMENT;
                case "NEW_PAGE":
                case "ANNOTATE_ALBUM":
                case "EDIT_MULTIPAGE_ACTIVITY":
                    return MULTIPAGE;
                default:
                    return null;
            }
        }
    }

    /**
     * True for each introduction the user has not yet seen enough times.
     */
    public static class VisibleNux implements java.io.Serializable {
        @SerializedName("send_to_draft")
        public boolean sendToDraft;

        @SerializedName("draft_item")
        public boolean draftItem;

        @SerializedName("private_item")
        public boolean privateItem;

        @SerializedName("private_note")
        public boolean privateNote;

        @SerializedName("assessment")
        public boolean assessment;

        @SerializedName("multipage")
        public boolean multipage;
    }

    /**
     * The limits that depend on the user's Plus status.
     */
    public static class PlusLimits implements java.io.Serializable {
        @SerializedName("co_teachers")
        public PlusLimit coTeachersPlusLimit;
    }

    @SerializedName("plus_status")
    public PlusStatus plusStatus;

    @SerializedName("trial_available")
    public boolean trialAvailable;

    /**
     * The server's wording for the start-trial button.
     */
    @SerializedName("trial_button_title")
    public String trialButtonTitle;

    @SerializedName("visible_nux")
    public VisibleNux visibleNux;

    @SerializedName("plus_feature_access")
    public PlusFeatureAccess plusFeatureAccess;

    @SerializedName("plus_limits")
    public PlusLimits plusLimits;

    /**
     * A missing status counts as NONE.
     */
    public PlusStatus getPlusStatus() {
        return plusStatus == null ? PlusStatus.NONE : plusStatus;
    }

    public boolean isPlusEnabled() {
        final PlusStatus status = getPlusStatus();
        return status == PlusStatus.TRIAL || status == PlusStatus.ACTIVE;
    }

    @Override
    protected String id() {
        return null;
    }
}
