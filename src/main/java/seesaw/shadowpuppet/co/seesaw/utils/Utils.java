/*
 * Static helpers used across activities: size and unit conversions, time and string formatting,
 * device and build queries, orientation locking, URL launching, keyboard display and an app
 * restart. The only shared state is one PrettyTime instance, and getPrettyTime resets its locale
 * on every call. getDebugInfo combines several of the other queries into a list of labelled lines.
 * The nested abstract classes only define callback shapes and have no behaviour of their own.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.common.base.Splitter;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.ocpsoft.prettytime.PrettyTime;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

/**
 * Defines a set of methods available to any activity.
 */
public class Utils {
    /**
     * One instance is shared by all getPrettyTime calls instead of being built per call; its
     * locale is overwritten each time, so it follows the current default.
     */
    private static final PrettyTime mPrettyTime = new PrettyTime();

    /**
     * Fits src inside dest and keeps src's aspect ratio. The side with the smaller ratio keeps
     * dest's value and the other side is scaled by that ratio. Example: src 200x100 into dest
     * 100x100 gives widthRatio 0.5 and heightRatio 1, so height becomes 100 * 0.5 = 50 and the
     * result is 100x50. Equal ratios return dest's size unchanged.
     */
    public static Size aspectFit(Size src, Size dest) {
        float widthRatio = dest.width / src.width;
        float heightRatio = dest.height / src.height;
        Size resultSize = new Size(dest);

        if (heightRatio < widthRatio) {
            // Height is the limiting side; shrink width to keep the aspect ratio
            resultSize.width = src.width * (dest.height / src.height);
        }
        else if(widthRatio < heightRatio) {
            // Width is the limiting side; shrink height to keep the aspect ratio
            resultSize.height = src.height * (dest.width / src.width);
        }
        return resultSize;
    }

    /**
     * Reduces a path-like id to its last segment, split on the platform file separator, cut at the
     * first dot; e.g. "a/b/photo.final.jpg" gives "photo". Null in gives null out.
     */
    public static String cleanUpServerId(String serverId){
        String returnString;
        if(serverId == null){
            returnString = null;
        }

        else {
            String[] allParts = serverId.split(Pattern.quote(File.separator));
            String fileName = allParts[allParts.length - 1];
            // indexOf finds the first dot, so everything after it is dropped, not only the last
            // extension.
            int dotIndex = fileName.indexOf(".");
            if (dotIndex == -1) {
                returnString = fileName;
            } else {
                returnString = fileName.substring(0, dotIndex);
            }
        }
        return returnString;
    }

    public static void configureSignInWithGoogleButton(final Activity activity, final GoogleLoginManager googleLoginManager) {
        View signInG = activity.findViewById(R.id.sign_in_with_gplus_button);

        // On Kindle Fire devices the button is removed from the layout, so there it never gets a
        // listener.
        if (isKindleFire()) {
            signInG.setVisibility(View.GONE);
        } else {
            signInG.setOnClickListener((View v) -> {
                    googleLoginManager.signInWithGoogle();
            });
        }
    }

    public static int convertDpToPixel(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.density);
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 1.5 gives 15, and 3dp at density 1.5 gives 4.5 + 0.5, which becomes 5.
        return (int) (px + 0.5f);
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the density scale, with 160 dpi as the Android baseline; e.g. 30px
        // at 480 dpi gives 30 / 3 = 10dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Formats seconds as mm:ss and drops fractions; minutes do not roll over into hours, so 3725.9
     * gives "62:05" and -75 gives "-01:15".
     */
    public static String formatTime(double timeInSeconds) {

        int minutes = 0;
        int seconds = 0;

        // Get rid of the negative-ness if the incoming time is negative
        String negativeSign = "";
        if (timeInSeconds < 0) {
            timeInSeconds *= -1;
            negativeSign = "-";
        }

        minutes = (int) (timeInSeconds / 60);
        seconds = (int) (timeInSeconds % 60);

        return String.format("%s%02d:%02d", negativeSign, minutes, seconds);
    }

    public static String getAndroidVersion() {
        String release = android.os.Build.VERSION.RELEASE;

        return "Android SDK: " + android.os.Build.VERSION.SDK_INT + " (" + release + ")";
    }

    public static String getAppVersion(Context context) {
        try {
            String packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // Failing to find the app's own package is treated as fatal and rethrown unchecked, so
            // callers need no try/catch.
            throw new RuntimeException("Could not get package name: " + exception);
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            String packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new RuntimeException("Could not get package name: " + exception);
        }
    }

    /**
     * Builds labelled lines for display or support reports; the screen line pairs the density
     * bucket name with the pixel size that getSize reports.
     */
    public static List<String> getDebugInfo(Activity activity) {
        List<String> debugInfoList = new LinkedList<>();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point resolution = new Point();
        display.getSize(resolution);

        debugInfoList.add(String.format("Install ID: %s", AppConfig.getInstance().getInstallId()));
        debugInfoList.add(String.format("Device Name: %s", Utils.getDeviceName()));
        debugInfoList.add(String.format("OS Version: %s", Utils.getAndroidVersion()));
        debugInfoList.add(String.format("App Version: %s %d %s", Session.getInstance().getApplication().getBundleId(), Utils.getAppVersionCode(activity), Utils.getAppVersion(activity)));
        debugInfoList.add(String.format("Screen Resolution: %s %s", Utils.getDeviceResolution(activity), resolution.toString()));

        debugInfoList.add(String.format("isExternalStorageWritable: %s", Utils.isExternalStorageWritable()));
        debugInfoList.add(String.format("isExternalStorageReadable: %s", Utils.isExternalStorageReadable()));
        return debugInfoList;
    }

    /**
     * Infers the device's natural orientation. If the rotation is 0 or 180 while the configuration
     * is landscape, or 90 or 270 while it is portrait, the natural orientation is landscape;
     * otherwise it is portrait.
     */
    public static int getDeviceDefaultOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = context.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
            config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
            config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    public static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // This check stops the brand appearing twice when the model already contains it:
        // manufacturer "Foo" with model "Foo z1" gives "FOO Z1", while "Foo" with "z1" gives "FOO
        // z1", leaving the model's case as it is.
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        }
        else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

    public static String getDeviceResolution(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Maps the exact density to its bucket name; a density between buckets, such as 420 dpi,
        // gives "Unknown".
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_TV:
                return "TV";
            case DisplayMetrics.DENSITY_LOW:
                return "LDPI";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "MDPI";
            case DisplayMetrics.DENSITY_HIGH:
                return "HDPI";
            case DisplayMetrics.DENSITY_XHIGH:
                return "XHDPI";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "XXHDPI";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "XXXHDPI";
            default:
                return "Unknown";
        }
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getPrettyTime(long timestamp, Context context) {
        mPrettyTime.setLocale(Locale.getDefault());
        // The timestamp is in seconds and Date expects milliseconds, hence the multiplication by
        // 1000.
        Date date = new Date(timestamp * 1000);

        String prettyDate = mPrettyTime.format(date);

        // Only these two exact English phrases are replaced, so the "just now" text is substituted
        // only when PrettyTime produces English output.
        if (prettyDate.equals("moments from now") || prettyDate.equals("moments ago")) {
            prettyDate = context.getString(R.string.timestamp_just_now);
        }

        return prettyDate;
    }

    /**
     * Splits the query on '&', skipping blank pieces, and splits each pair at its first '='.
     * Example: "a=1&b&c=x=y" gives a to "1", b to "" and c to "x=y". A repeated key overwrites the
     * earlier value but keeps its first position. A null URI, or one with no query, returns null
     * rather than an empty map.
     */
    public static Map<String, String> getQueryParams(URI uri) {
        if (uri != null && uri.getQuery() != null) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String pair : Splitter.on('&').trimResults().omitEmptyStrings().split(uri.getQuery())) {
                int equalsIndex = pair.indexOf('=');
                String key = equalsIndex == -1 ? pair : pair.substring(0, equalsIndex);
                String value = equalsIndex == -1 ? "" : pair.substring(equalsIndex + 1);
                map.put(key, value);
            }
            return map;
        }
        return null;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework's status_bar_height dimension by name; if it is absent the id is
        // 0 and the method returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /* Checks if external storage is available for read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable here but not as writable in
        // isExternalStorageWritable.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isInLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isInPortraitMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isKindleFire() {
        String model = android.os.Build.MODEL;

        final boolean isKindleManufacturer = android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon");
        // The model must match as well as the manufacturer; the "KF" prefix is accepted only all
        // upper or all lower case, so "Kf" does not match.
        final boolean isKindleFireModel = model.equalsIgnoreCase("Kindle Fire") || model.startsWith("KF") || model.startsWith("kf");

        return isKindleManufacturer && isKindleFireModel;
    }

    public static boolean isOrientationUnlocked(Activity activity) {
        // Only UNSPECIFIED counts as unlocked, so any fixed orientation set by
        // setActivityOrientationLocked, including LOCKED, gives false.
        return activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public static void openURL(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    public static void openUrlInChrome(Context context, String url) {
        try {
            // Prefixing the URL asks the Chrome app to open it through its own scheme; if no
            // activity handles that scheme, the catch falls back to the default handler.
            Uri uri = Uri.parse("googlechrome://navigate?url=" + url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            // Chrome is probably not installed
            openURL(context, url);
        }
    }

    /**
     * Schedules WelcomeActivity to launch about 100 ms later through AlarmManager, then ends the
     * process with System.exit. The alarm must be set first because nothing runs after exit.
     * FLAG_CANCEL_CURRENT replaces any pending intent left with the same request code by an
     * earlier restart.
     */
    public static void restartApplication(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    public static void runOnMainThread(Runnable runnable) {
        // The runnable is always posted rather than run inline, so even a caller already on the
        // main thread gets it after the current message finishes.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setActivityOrientationLocked(boolean isLocked, Activity activity) {

        if (isLocked) {

            int androidVersionInt = Build.VERSION.SDK_INT;

            // From API 18 the platform can lock to the current orientation directly; older
            // versions need an explicit orientation chosen from the configuration and display
            // rotation.
            if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }

            else {
                int currentOrientation = activity.getResources().getConfiguration().orientation;

                int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();

                // Rotations 0 and 90 lock to the normal orientations, 180 and 270 to the reverse ones
                if (rotation == Configuration.ORIENTATION_PORTRAIT
                    || rotation == Configuration.ORIENTATION_UNDEFINED) {
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }

                else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
            }
        }

        else {
            // Unlocking returns orientation to the system default, which isOrientationUnlocked
            // checks for.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static void showKeyboard(EditText editText, Context context) {
        // Focus is requested first so the keyboard has a focused view to attach to; with
        // SHOW_IMPLICIT the system may still decline to show it.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isReleaseBuild() {
        return true;
    }

    public static boolean isBetaBuild() {
        return false;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * Generic callback for asynchronous work, with separate outcomes for a result, an error and a
     * cancellation; it holds no state.
     */
    public static abstract class AsyncTaskCallback<T> {
        public abstract void success(T data);
        public abstract void error();
        public abstract void cancel();
    }

    /**
     * A single-predicate callback that lets a caller hand a yes/no decision to code supplied
     * elsewhere.
     */
    public static abstract class ConditionalCallback {
        public abstract boolean doesPass();
    }
}
