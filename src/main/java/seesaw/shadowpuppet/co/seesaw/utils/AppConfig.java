/*
 * Eagerly created singleton holding the Guava event bus that the other classes post to, plus
 * helpers over the app's private shared preferences and its build flavor string. The bus works at
 * once, but every preference and resource method uses the application object, so setup must run
 * before any of them.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.eventbus.EventBus;

import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;

public class AppConfig {

    private static AppConfig ourInstance = new AppConfig();

    public static AppConfig getInstance() {
        return ourInstance;
    }

    private AppConfig() {
    }

    /**
     * One bus for the whole process; posters and subscribers must use this instance to reach each
     * other.
     */
    private EventBus mEventBus = new EventBus();
    private SeesawApplication mApplication;

    public void setup(SeesawApplication application) {
        mApplication = application;
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * The id should be unique per install of the App; it is generated once and then stored.
     */
    public String getInstallId() {
        SharedPreferences sharedPreferences = mApplication.getSharedPreferences("SEESAW-PARENTS", 0);
        String uniqueId = sharedPreferences.getString("DEVICE_ID", null);
        // The first call generates and stores a random UUID. apply writes to disk in the
        // background, but later calls in the same process read the value from the in-memory
        // preferences.
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("DEVICE_ID", uniqueId).apply();
        }

        return uniqueId;
    }

    public SharedPreferences getSharedPreferences() {
        return mApplication.getSharedPreferences("SEESAW-PARENTS", 0);
    }

    /**
     * Whether the user should be shown the initial walkthrough upon launching
     * the main family app screen, as stored for a newly created family account.
     */
    public boolean shouldShowNewUserFamilyWalkthrough() {
        return getSharedPreferences().getBoolean("key_is_new_fam_account",
                false);
    }

    public void storeShouldShowNewFamilyUserWalkthrough(boolean isNewAccount) {
        getSharedPreferences()
                .edit()
                .putBoolean("key_is_new_fam_account", isNewAccount).apply();
    }

    public boolean shouldShowUpgradeWalkthrough(String[] eligibleVersions) {
        return !hasSeenMainFamilyWalkthroughForVersion(eligibleVersions);
    }

    public void storeLastSeenWalkthroughFamilyAppVersionName() {
        getSharedPreferences().edit().putString("key_last_walkthrough_seen_app_version", "7.8.11").apply();
        Log.d("AppConfig", "stored last seen app version: 7.8.11");
    }

    public boolean isClassroomApp() {
        // Compares the build's version string resource; any value other than classroom or parent
        // makes both of these checks false.
        return mApplication.getString(R.string.mc_version).equals("classroom");
    }

    public boolean isFamilyApp() {
        return mApplication.getString(R.string.mc_version).equals("parent");
    }

    public boolean hasSeenMainFamilyWalkthroughForVersion(String[] eligibleVersions) {
        // The empty default means a version that was never stored counts as not seen.
        String lastSeenAppVersion = getSharedPreferences().getString("key_last_walkthrough_seen_app_version", "");
        if (StringUtils.isEmpty(lastSeenAppVersion)) {
            return false;
        }
        for (int i = 0; i < eligibleVersions.length; i++) {
            // Case-insensitive match against each eligible version; an empty list returns false.
            if (lastSeenAppVersion.equalsIgnoreCase(eligibleVersions[i])) {
                return true;
            }
        }
        return false;
    }
}
