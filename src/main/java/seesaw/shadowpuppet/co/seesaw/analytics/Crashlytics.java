/*
 * Sends diagnostic data to Firebase through one shared instance. Crash-report custom keys and the
 * user id go to Firebase Crashlytics, while screen, dialog, camera and billing events go to
 * Firebase Analytics. start must be called first, because it stores the context in a static field
 * that every analytics call and the resource-based camera overload use. Dialog and screen events
 * are all logged under the "screen_view" event name and are told apart by the key in their bundle.
 * A custom key set on Crashlytics replaces the earlier value under the same key.
 */
package seesaw.shadowpuppet.co.seesaw.analytics;

import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsAndCalendarContainerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.HomeItemsFragment;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class Crashlytics {
    private static final String CONVERSATION_ID_KEY = "conversation_id";
    private static final String DEEP_LINK_TYPE_KEY = "deep_link_type";
    private static final String CAMERA_EVENT_KEY = "camera_event";
    private static final String CAMERA_ERROR_KEY = "camera_error";
    private static final String DIALOG_DISMISSED_KEY = "dialog_dismissed";
    private static final String DIALOG_SHOWN_KEY = "dialog_shown";
    private static final String CLASS_ID_KEY = "class_id";
    private static final String ROLE_KEY = "user_role";
    private static final String IS_ON_BLOG_FEED_KEY = "is_on_blog_feed";
    private static final String BILLING_ERROR_EVENT_KEY = "billing_error_event";
    private static final String BILLING_ERROR_TYPE_KEY = "billing_error_type";
    private static final String BILLING_ERROR_MESSAGE_KEY = "billing_error_debug_mesage";
    private static final String FROM_TAB_KEY = "from_tab";
    private static final String TO_TAB_KEY = "to_tab";
    private static final String CAMERA_TYPE_KEY = "camera_type";

    /**
     * Set only by start and null until then.
     */
    private static Context mApplicationContext;

    public static Crashlytics getInstance() {
        return ourInstance;
    }

    /**
     * Written for the user id, role and class id when there is no valid session.
     */
    private String SIGNED_OUT_VALUE = "not_signed_in";

    private static Crashlytics ourInstance = new Crashlytics();

    private static FirebaseCrashlytics getCrashlyticsInstance(){
        return FirebaseCrashlytics.getInstance();
    }

    private static FirebaseAnalytics getAnalyticsInstance(){
        return FirebaseAnalytics.getInstance(mApplicationContext);
    }

    public void logCameraFailure(String error){
        FirebaseAnalytics firebaseAnalytics = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        // The camera type follows the feature flag: true gives "cameraX" and false gives
        // "camera2", so each failure records which camera implementation was active.
        bundle.putString(CAMERA_TYPE_KEY,
                FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("android-use-camera-x-for-photos")
                ? "cameraX" : "camera2");
        bundle.putString(CAMERA_ERROR_KEY, error);
        firebaseAnalytics.logEvent(CAMERA_EVENT_KEY, bundle);
    }

    public void logCameraFailure(int resId){
        // Resolves the string resource through the stored context and delegates, so this overload
        // needs start to have run.
        this.logCameraFailure(mApplicationContext.getResources().getString(resId));
    }

    public void clearConversationId() {
        // Overwrites the key with an empty string, so later crash reports no longer show the last
        // conversation id.
        FirebaseCrashlytics.getInstance().setCustomKey(CONVERSATION_ID_KEY, "");
    }

    public void logDialogDismissed(String name) {
        FirebaseAnalytics firebaseAnalytics = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_DISMISSED_KEY, name);
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void logDialogDismissed(Object object) {
        FirebaseAnalytics firebaseAnalytics = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        // Logs only the object's simple class name; for example, a dialog of class ConfirmDialog
        // gives "ConfirmDialog". A null object throws.
        bundle.putString(Crashlytics.DIALOG_DISMISSED_KEY, object.getClass().getSimpleName());
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void logDialogShown(String dialogName) {
        FirebaseAnalytics firebaseAnalytics = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_SHOWN_KEY, dialogName);
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void logDialogShown(Object object) {
        FirebaseAnalytics firebaseAnalytics = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        bundle.putString(Crashlytics.DIALOG_SHOWN_KEY, object.getClass().getSimpleName());
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void logConversationId(String conversationId) {
        FirebaseCrashlytics.getInstance().setCustomKey(CONVERSATION_ID_KEY, conversationId);
    }

    public void logDeepLinkType(DeepLinkingController.DeepLinkingResult result) {
        String type;
        // Null cases map to fixed markers so the key is always written: no result gives
        // "null_deep_link", a result without a type gives "null_type", and otherwise the type's
        // toString is used.
        if(result == null) {
            type = "null_deep_link";
        } else {
            type = result.type == null ? "null_type" : result.type.toString();
        }
        FirebaseCrashlytics.getInstance().setCustomKey(DEEP_LINK_TYPE_KEY, type);
    }

    public void logScreen(Object screen) {
        // ClassMainActivity and FeedItemsAndCalendarContainerFragment are never logged. A
        // HomeItemsFragment gives a bundle with is_on_blog_feed taken from the session filters
        // plus screen_class "HomeItemsFragment"; other screens get only screen_class.
        if(!(screen instanceof ClassMainActivity) && !(screen instanceof FeedItemsAndCalendarContainerFragment)){
            FirebaseAnalytics firebaseAnalytics = getAnalyticsInstance();
            Bundle bundle = new Bundle();

            if (screen instanceof HomeItemsFragment) {
                bundle.putBoolean(IS_ON_BLOG_FEED_KEY,
                        Session.getInstance().getFeedFilters().isBlogFeed());
            }
            bundle.putString("screen_class", screen.getClass().getSimpleName());
            firebaseAnalytics.logEvent("screen_view", bundle);
        }

    }

    public void logBillingFailure(BillingResult error) {
        FirebaseAnalytics firebaseAnalytics = getAnalyticsInstance();
        Bundle bundle = new Bundle();

        // A null result still logs the event, with an empty bundle; otherwise the response code
        // and debug message are attached.
        if(error != null){
            bundle.putInt(BILLING_ERROR_TYPE_KEY, error.getResponseCode());
            bundle.putString(BILLING_ERROR_MESSAGE_KEY, error.getDebugMessage());
        }

        firebaseAnalytics.logEvent(BILLING_ERROR_EVENT_KEY, bundle);
    }

    public void logTabSelection(Session.MenuType toTab, Session.MenuType fromTab){
        // Null tabs are stored as the string "null", so both keys are updated on every call.
        FirebaseCrashlytics.getInstance().setCustomKey(FROM_TAB_KEY, fromTab == null ? "null" : fromTab.toString());
        FirebaseCrashlytics.getInstance().setCustomKey(TO_TAB_KEY, toTab == null ? "null" : toTab.toString());
    }

    public void logSessionInformation() {
        FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
        Session session = Session.getInstance();
        String userId = SIGNED_OUT_VALUE;
        String userRole = SIGNED_OUT_VALUE;
        String classId = SIGNED_OUT_VALUE;

        // Inside a valid session, a missing class or person is recorded as "none", which keeps it
        // apart from the signed-out value.
        if (session.hasValidSession()) {
            MCClass classObj = session.getClassObject();
            classId = classObj != null ? classObj.id() : "none";

            Person person = session.getPerson();
            userId = person != null ? person.id() : "none";

            userRole = session.getCurrentServerRole();
        }

        // All three values are written on every call, so a call after sign-out replaces earlier
        // ids with the signed-out value.
        crashlyticsInstance.setUserId(userId);
        crashlyticsInstance.setCustomKey(ROLE_KEY, userRole);
        crashlyticsInstance.setCustomKey(CLASS_ID_KEY, classId);
    }

    public void start(Context context) {
        // Start crashlytics
        mApplicationContext = context;
        // The context is stored before collection is enabled, so analytics calls made after start
        // have it.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }
}
