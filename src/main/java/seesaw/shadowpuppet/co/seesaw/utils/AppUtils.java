package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMRegistrationService;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * App-wide facts about the device and the running app.
 */
public class AppUtils {
    /**
     * Android's own bound for tablet layouts (the sw600dp resource qualifier).
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    public static boolean isTablet(Context context) {
        return DimensionUtils.getSmallestScreenWidthDp(context) >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * Phones show the home screens as bottom tabs; tablets show them beside a right panel.
     */
    public static boolean isBottomTabLayout(Context context) {
        return !isTablet(context);
    }

    /**
     * Keeps the screen on while the activity's window shows, e.g. during a recording.
     */
    public static void enableKeepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void disableKeepScreenOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Unregisters the device's push token for the person (while the session's token still signs the
     * call), ends the session and goes back to the welcome screen.
     */
    public static void signOut(Activity activity) {
        String pushToken = FCMRegistrationService.getFCMPreferences(activity).getString("registration_id", "");
        String personId = Session.getInstance().getPersonId();
        if (FCMRegistrationService.isFCMTokenRegistered(activity) && !pushToken.isEmpty() && personId != null) {
            NetworkAdaptor.unregisterFCMOrGCMToken(pushToken, personId, null);
            FCMRegistrationService.storeIsFCMOrGCMTokenSentToServer(activity, false, true, "");
        }
        // reads the session type, so it runs before the session ends
        FeatureFlagManager.getInstance().handleUserLogOut();
        Session.getInstance().logout();

        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static boolean isPlayServicesEnabled(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * True while one of the app's screens is visible to the user.
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
