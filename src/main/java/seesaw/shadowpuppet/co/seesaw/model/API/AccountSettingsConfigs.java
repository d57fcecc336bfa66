package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;

public class AccountSettingsConfigs extends APIObject {
    public enum OptionType {
        READ_ONLY,
        EDITABLE,
        HIDDEN
    }

    /**
     * getOptionType matches option values against these exact strings, case-sensitively.
     */
    public static String READ_ONLY_OPTION = "readonly";
    public static String EDITABLE_OPTION =  "editable";
    public static String HIDDEN_OPTION =  "hidden";

    @c_2("first_name")
    public String  firstNameOption;

    @c_2("last_name")
    public String  lastNameOption;

    @c_2("display_name")
    public String displayNameOption;

    @c_2("push_notifications")
    public String pushNotificationOption;

    @c_2("product_updates")
    public String productUpdatesOption;

    @c_2("icon")
    public String iconOption;

    @c_2("email_notifications")
    public String emailNotificationOption;

    @c_2("phone")
    public String phoneOption;

    @c_2("email")
    public String emailOption;

    @c_2("password")
    public String passwordOption;
    
    /**
     * Private, so callers go through getRemoveChildrenOption and get the classroom-app override.
     */
    @c_2("remove_children")
    private String removeChildrenOption;

    @c_2("parent_notification_settings")
    public String parentNotificationOption;

    /**
     * Null and any unrecognised value fall back to EDITABLE. For example, "Hidden" gives EDITABLE,
     * because equals is case-sensitive.
     */
    public static OptionType getOptionType(String option){
        if(option == null) return OptionType.EDITABLE;
        else if(option.equals(READ_ONLY_OPTION)) return OptionType.READ_ONLY;
        else if(option.equals(EDITABLE_OPTION)) return OptionType.EDITABLE;
        else if(option.equals(HIDDEN_OPTION)) return OptionType.HIDDEN;
        else return OptionType.EDITABLE;
    }
 
    public OptionType getRemoveChildrenOption() {
        // In the classroom app, child removal is always hidden, whatever value is stored.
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
