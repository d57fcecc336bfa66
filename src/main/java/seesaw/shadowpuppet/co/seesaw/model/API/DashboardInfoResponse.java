package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * What every dashboard reply (teacher, student, class, parent) carries besides its own person or
 * class.
 */
public abstract class DashboardInfoResponse extends APIObject {

    /**
     * The values are typed Object, so each flag must be cast by the caller.
     */
    @SerializedName("feature_flags")
    public HashMap<String, Object> featureFlags;

    @SerializedName("feature_button")
    public FeatureButton featureButton;

    /**
     * Holds can_show_messaging_gc_button, and can_hide_inbox either at the top (parents) or in a
     * map per class id.
     */
    @SerializedName("messaging_product_access")
    public HashMap<String, Object> messagingProductAccess;

    @SerializedName("object_creation_limits")
    public ObjectCreationLimits objectCreationLimits;

    @SerializedName("account_settings_configs")
    public AccountSettingsConfigs accountSettingsConfigs;

    /**
     * The account's limits and settings options, as the session keeps them.
     */
    public Session.UserInfo generateUserInfo() {
        Session.UserInfo userInfo = new Session.UserInfo();
        userInfo.objectCreationLimits = objectCreationLimits;
        userInfo.accountSettingsConfigs = accountSettingsConfigs;
        return userInfo;
    }

    @Override
    protected String id() {
        return null;
    }
}
