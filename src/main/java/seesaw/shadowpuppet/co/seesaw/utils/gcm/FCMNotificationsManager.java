package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.content.Context;

import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Takes the push token that this device last sent to the backend off it again, e.g. before a
 * refreshed token is sent.
 */
public class FCMNotificationsManager {

    private static final FCMNotificationsManager ourInstance = new FCMNotificationsManager();

    public interface UnregisterFCMTokenFromServerCallback {

        void success();

        void failure(NetworkAdaptor.Error error);
    }

    public static FCMNotificationsManager getInstance() {
        return ourInstance;
    }

    /**
     * Unregisters the token saved under "registration_id" for the person and clears it. With no
     * saved token there is nothing to unregister, and success is called at once.
     */
    public void unregisterFromServer(final Context context, String personId, final UnregisterFCMTokenFromServerCallback callback) {
        String token = FCMRegistrationService.getFCMPreferences(context).getString("registration_id", "");
        if (StringUtils.isEmpty(token)) {
            callback.success();
            return;
        }

        NetworkAdaptor.unregisterFCMOrGCMToken(token, personId, new NetworkAdaptor.APICallback<EmptyResponse>() {

            @Override
            public void success(EmptyResponse response) {
                FCMRegistrationService.storeIsFCMOrGCMTokenSentToServer(context.getApplicationContext(), false, true, "");
                callback.success();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.failure(error);
            }
        });
    }
}
