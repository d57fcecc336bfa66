package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Handles registering with Firebase Cloud Messaging service
 */
public class FCMRegistrationService extends JobIntentService {

    /**
     * The same ID is used for every enqueued registration job.
     */
    static final int JOB_ID = 1;
    private static final String FCMREGISTRATIONSERVICE_TAG = FCMRegistrationService.class.getSimpleName();
    /**
     * Both sent-flags and the single "registration_id" entry share one preferences file. That
     * entry holds whichever token, FCM or GCM, was stored last.
     */
    private static final String KEY_IS_FCM_TOKEN_SENT_TO_SERVER = "key_is_fcm_token_sent_to_server";

    private static final String KEY_IS_GCM_TOKEN_SENT_TO_SERVER = "key_is_gcm_token_sent_to_server";

    // Topics every device subscribes to
    private static final String[] TOPICS = {"global"};
    // Instance registration token
    private String mToken = "";

    /**
     * The old GCM token is unregistered first, then topics are subscribed, then the FCM token is
     * sent. The two backend calls are not chained, so they can complete in either order.
     */
    private void doInitialTokenRegistration(Person signedInPerson) {
        Log.i(FCMREGISTRATIONSERVICE_TAG, "FCM Registration Token received");

        // Check if we need to unregister an already registered gcm token, if so, un-register it
        unregisterGCMTokenIfSaved(signedInPerson);

        // Subscribe to topic channels
        subscribeToTopics();

        // Send the token to the backend
        sendRegistrationIdToBackend(signedInPerson);
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FCMRegistrationService.class, JOB_ID, intent);
    }

    public static SharedPreferences getFCMPreferences(Context context) {
        return context.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE);
    }

    /**
     * Clears the FCM flag and the saved token. The next run then takes the initial-registration
     * path again, and shouldRefreshFCMToken returns false.
     */
    private void handleRegistrationFalure() {
        Log.d(FCMNotificationsManager.class.getSimpleName(), "FCM Registration Failed");
        storeIsFCMOrGCMTokenSentToServer(this.getApplicationContext(), false, true, "");
    }

    public static boolean isFCMTokenRegistered(Context context) {
        SharedPreferences prefs = getFCMPreferences(context);
        return prefs.getBoolean(KEY_IS_FCM_TOKEN_SENT_TO_SERVER, false);
    }

    public static boolean isGCMTokenRegistered(Context context) {
        SharedPreferences prefs = getFCMPreferences(context);
        return prefs.getBoolean(KEY_IS_GCM_TOKEN_SENT_TO_SERVER, false);
    }

    /**
     * Sends the FCM token to the backend for the signed-in person.
     */
    private void sendRegistrationIdToBackend(Person signedInPerson) {
        // With no token or no person, nothing is sent and no failure is recorded.
        if (mToken != null && signedInPerson != null) {
            NetworkAdaptor.registerFCMOrGCMToken(mToken, signedInPerson.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {

                @Override
                public void success(EmptyResponse response) {
                    Log.d(FCMNotificationsManager.class.getSimpleName(), "FCM Registration Success");
                    // Stores the token that was sent; shouldRefreshFCMToken compares later tokens
                    // against it.
                    storeIsFCMOrGCMTokenSentToServer(FCMRegistrationService.this.getApplicationContext(), true, true, FCMRegistrationService.this.mToken);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    handleRegistrationFalure();
                }
            });
        }
    }

    /**
     * An empty saved token means nothing was stored, so there is no refresh. Example: saved "A"
     * with current "B" gives true, saved "A" with current "A" gives false, and saved "" gives
     * false.
     */
    private boolean shouldRefreshFCMToken(Context context, String currentFCMToken) {

        SharedPreferences prefs = getFCMPreferences(context);
        String savedFCMToken = prefs.getString("registration_id", "");

        // Check if we even tried to register before
        return !savedFCMToken.isEmpty() && !savedFCMToken.equals(currentFCMToken);
    }

    /**
     * isFCMToken picks which flag is written. The app version and "registration_id" are written
     * every time, so storing one kind of token overwrites the other. apply() writes
     * asynchronously.
     */
    public static void storeIsFCMOrGCMTokenSentToServer(Context context, boolean isFcmTokenSentToServer, boolean isFCMToken, String registrationToken) {
        SharedPreferences prefs = getFCMPreferences(context);
        int appVersion = Utils.getAppVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(isFCMToken ? KEY_IS_FCM_TOKEN_SENT_TO_SERVER : KEY_IS_GCM_TOKEN_SENT_TO_SERVER, isFcmTokenSentToServer);
        editor.putInt("appVersion", appVersion);
        editor.putString("registration_id", registrationToken);
        editor.apply();
    }

    /**
     * Subscribe to any topics of interest, as defined by the TOPICS constant.
     */
    private void subscribeToTopics() {
        for (String topic : TOPICS) {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    /**
     * Runs only when the GCM flag is set and a non-empty token is stored. Both outcomes clear the
     * GCM flag. The failure path runs its call on a new thread and clears
     * state only if no IOException is thrown.
     */
    private void unregisterGCMTokenIfSaved(final Person signedInPerson) {
        if (isGCMTokenRegistered(this)) {
            SharedPreferences prefs = FCMRegistrationService.getFCMPreferences(this);
            String token = prefs.getString("registration_id", "");

            if (!StringUtils.isEmpty(token)) {
                // Unregister this app on the seesaw backend using this old token
                NetworkAdaptor.unregisterFCMOrGCMToken(token, signedInPerson.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {

                    @Override
                    public void success(EmptyResponse response) {
                        getFCMPreferences(FCMRegistrationService.this).edit().putBoolean(KEY_IS_GCM_TOKEN_SENT_TO_SERVER, false).apply();
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Only the old GCM token is revoked; the FCM token just sent stays valid.
                                    FirebaseInstanceId.getInstance().deleteToken(getString(R.string.gcm_defaultSenderId), "GCM");
                                    getFCMPreferences(FCMRegistrationService.this).edit().putBoolean(KEY_IS_GCM_TOKEN_SENT_TO_SERVER, false).apply();
                                } catch (IOException e) {
                                    Log.e(FCMREGISTRATIONSERVICE_TAG, "failure: ", e);
                                }
                            }
                        }.start();
                    }
                });
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Give up if Google Play services aren't available.
        if (!AppUtils.isPlayServicesEnabled(this)) {
            stopSelf();
            return;
        }

        // Grab the FCM token from the intent
        mToken = intent.getStringExtra(FcmIntentListenerService.FCM_TOKEN_EXTRA);

        // The user may not be currently signed in.
        Person signedInPerson = Session.getInstance().getPerson();

        // A missing or empty token, or no signed-in person, is treated as a failure and resets the
        // FCM flag.
        boolean shouldSaveToken = (mToken != null && !StringUtils.isEmpty(mToken) && signedInPerson != null);
        if (!shouldSaveToken) {
            handleRegistrationFalure();
            stopSelf();
            return;
        }

        // Only the first registration cleans up GCM and subscribes to topics. Later runs act only
        // when the token changed, unregistering before sending the new one. An unchanged token
        // does nothing.
        if (!isFCMTokenRegistered(this)) {
            doInitialTokenRegistration(signedInPerson);
        } else {
            if (shouldRefreshFCMToken(this, mToken)) {
                final Person finalSignedInPerson = signedInPerson;
                FCMNotificationsManager.getInstance().unregisterFromServer(this, signedInPerson.personId, new FCMNotificationsManager.UnregisterFCMTokenFromServerCallback() {

                    @Override
                    public void success() {
                        sendRegistrationIdToBackend(finalSignedInPerson);
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        handleRegistrationFalure();
                    }
                });
            }
        }
    }
}
