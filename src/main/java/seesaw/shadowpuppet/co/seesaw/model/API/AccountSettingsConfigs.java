/*
 * Holds per-setting display rules for account settings, each field a raw server string that
 * getOptionType turns into an OptionType. Null or unrecognized strings fall back to EDITABLE. The
 * remove-children rule is private, so callers read it through getRemoveChildrenOption, which can
 * override the server value.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;

public class AccountSettingsConfigs extends APIObject {
    public enum OptionType {
        READ_ONLY,
        EDITABLE,
        HIDDEN
    }

    public static String READ_ONLY_OPTION = "readonly";
    public static String EDITABLE_OPTION =  "editable";
    public static String HIDDEN_OPTION =  "hidden";

    @SerializedName("first_name")
    public String  firstNameOption;

    @SerializedName("last_name")
    public String  lastNameOption;

    @SerializedName("display_name")
    public String displayNameOption;

    @SerializedName("push_notifications")
    public String pushNotificationOption;

    @SerializedName("product_updates")
    public String productUpdatesOption;

    @SerializedName("icon")
    public String iconOption;

    @SerializedName("email_notifications")
    public String emailNotificationOption;

    @SerializedName("phone")
    public String phoneOption;

    @SerializedName("email")
    public String emailOption;

    @SerializedName("password")
    public String passwordOption;
    
    @SerializedName("remove_children")
    private String removeChildrenOption;

    @SerializedName("parent_notification_settings")
    public String parentNotificationOption;

    /**
     * Matches exactly and case-sensitively against the three option constants; for example
     * "hidden" gives HIDDEN, while "Hidden" or null both give EDITABLE.
     */
    public static OptionType getOptionType(String option){
        if(option == null) return OptionType.EDITABLE;
        else if(option.equals(READ_ONLY_OPTION)) return OptionType.READ_ONLY;
        else if(option.equals(EDITABLE_OPTION)) return OptionType.EDITABLE;
        else if(option.equals(HIDDEN_OPTION)) return OptionType.HIDDEN;
        else return OptionType.EDITABLE;
    }
 
    /**
     * In the classroom app this is HIDDEN whatever the server sent; elsewhere the server string is
     * parsed by getOptionType.
     */
    public OptionType getRemoveChildrenOption() {
        if (AppConfig.getInstance().isClassroomApp()) {
            return OptionType.HIDDEN;
        }
        return getOptionType(removeChildrenOption);
    }

    @Override
	protected String id() {
		return null;
	}
}
