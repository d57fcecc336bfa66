/*
 * Sends Firebase Analytics events through the instance for the given context: a bare named event,
 * a sign-up event with method "parent", and a "screen_orientation" event.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics events that are not screens (see Crashlytics for those).
 */
public class FirebaseUtils {

    public static void logBasicEvent(Context context, String eventName) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, new Bundle());
    }

    public static void logParentAccountCreatedEvent(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "parent");
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    /**
     * The orientation a signed-in user sees the screen in, with the user's role.
     */
    public static void logAuthenticatedScreenOrientationInfo(Context context, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        // Orientation is read when the event is logged.
        bundle.putString("orientation", Utils.isInLandscapeMode(context) ? "landscape" : "portrait");
        // Read from the Session singleton at call time, so it is the role of whoever is signed in
        // then.
        bundle.putString("user_role", Session.getInstance().getCurrentServerRole());
        FirebaseAnalytics.getInstance(context).logEvent("screen_orientation", bundle);
    }
}
