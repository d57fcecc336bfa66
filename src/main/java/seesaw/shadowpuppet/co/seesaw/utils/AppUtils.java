package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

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
