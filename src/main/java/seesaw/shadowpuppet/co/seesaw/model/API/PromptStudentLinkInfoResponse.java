package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * What a student activity link opens: an activity's details or one response to it, in a class.
 */
public class PromptStudentLinkInfoResponse extends APIObject {

    public enum ActionType {
        OpenPromptDetails("open_prompt_details"),
        OpenPromptResponse("open_prompt_response"),
        Unknown(null);

        private final String mServerString;

        ActionType(String serverString) {
            mServerString = serverString;
        }
    }

    @SerializedName("action_type")
    public String actionType;

    @SerializedName("class_id")
    public String classId;

    @SerializedName("prompt_id")
    public String promptId;

    @SerializedName("response_item_id")
    public String responseItemId;

    /**
     * An action this version does not know is Unknown.
     */
    public ActionType getActionType() {
        for (ActionType type : ActionType.values()) {
            if (type.mServerString != null && type.mServerString.equals(actionType)) {
                return type;
            }
        }
        return ActionType.Unknown;
    }

    @Override
    protected String id() {
        return null;
    }
}
