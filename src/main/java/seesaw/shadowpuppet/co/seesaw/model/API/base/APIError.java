/*
 * Gson model of an error dictionary from the API, with an optional alert button whose free-text
 * action is mapped onto a fixed enum. The getters at the bottom read through the button and fall
 * back when it is absent, so callers need not null-check alertButton themselves.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIError implements Serializable {
    @SerializedName("error_id")
    public String errorId;

    @SerializedName("error_message")
    public String errorMessage;

    @SerializedName("error_code")
    public Integer errorCode;

    @SerializedName("error_title")
    public String errorTitle;

    @SerializedName("is_warning")
    public boolean isWarning;

    @SerializedName("error_alert_button")
    public AlertButton alertButton;

    /**
     * True only for codes 610 and 611; a null code gives false rather than failing on unboxing.
     */
    public boolean isAuthError() {
        return errorCode != null && (errorCode == 610 || errorCode == 611);
    }

    public static class AlertButton extends APIObject {
        public enum ActionType {
            PLUS_UPGRADE,
            EDIT_METADATA,
            CONTINUE, NONE;
        }

        /**
         * Matches action against the enum names ignoring case; a null or unknown action yields
         * NONE.
         */
        private ActionType getActionType() {
            for (ActionType actionType : ActionType.values()) {
                if (actionType.toString().equalsIgnoreCase(action)) {
                    return actionType;
                }
            }
            return ActionType.NONE;
        }

        @Override
        protected String id() {
            return null;
        }

        @SerializedName("title")
        public String title;

        @SerializedName("action")
        public String action;

        @SerializedName("is_destructive")
        public boolean isDestructive;
    }

    public String getAlertButtonText() {
        return alertButton == null ? null : alertButton.title;
    }

    /**
     * Null when there is no button at all, NONE when the button's action is unrecognised.
     */
    public AlertButton.ActionType getAlertButtonActionType() {
        return alertButton == null ? null : alertButton.getActionType();
    }

    public boolean getAlertButtonIsDestructive() {
        return alertButton != null && alertButton.isDestructive;
    }

}
