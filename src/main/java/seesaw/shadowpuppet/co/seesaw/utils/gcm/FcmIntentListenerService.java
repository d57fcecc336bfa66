/*
 * Receives Firebase Cloud Messaging data messages and new registration tokens. Each message's data
 * map becomes an FCMNotification, which is always broadcast locally under
 * RECEIVED_SERVER_NOTIFICATION_EVENT. Only while the app is in the background is it also turned
 * into a system notification through FCMNotificationUtils. A new token is handed to
 * FCMRegistrationService as queued work rather than registered here. onCreate creates the single
 * channel that every built notification uses.
 */
package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;

/**
 * Broadcasts received notifications locally and shows them as system notifications while the app is in the background.
 */
public class FcmIntentListenerService extends FirebaseMessagingService {
    /**
     * Intent extra key under which the token travels; FCMRegistrationService.onHandleWork reads
     * the same key.
     */
    public static final String FCM_TOKEN_EXTRA = "FCM_TOKEN";
    public static final String RECEIVED_SERVER_NOTIFICATION_EVENT = "RECEIVED_SERVER_NOTIFICATION_EVENT";

    private static final String LOG_TAG = FcmIntentListenerService.class.getSimpleName();
    private NotificationManager mNotificationManager;

    private void broadcastNotification(FCMNotification notification) {
        Intent intent = new Intent(RECEIVED_SERVER_NOTIFICATION_EVENT);
        // In-app receivers get the FCMNotification under the "notification" extra. Only receivers
        // registered with LocalBroadcastManager in this process see it.
        intent.putExtra("notification", notification);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void displayNotification(FCMNotification notification) {
        // Reloaded notifications are built synchronously and skip the ID check below. A null
        // result means no session or no target, and nothing is posted.
        if (notification.isReloadedNotification()) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification systemNotification = FCMNotificationUtils.generateReloadedNotification(this, notification);
            if (systemNotification != null) {
                systemNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                // The id comes from the current time, so each notification posted in a new
                // millisecond gets a new id and does not replace earlier ones. Auto-cancel removes
                // the notification once it is tapped.
                mNotificationManager.notify((int) System.currentTimeMillis(), systemNotification);
            }
            return;
        }

        // Make sure the notification is well formed
        if (notification.getNotificationId() == null) {
            return;
        }

        // Set before the asynchronous request so the callback below finds the manager in the field
        // when it fires.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(LOG_TAG, notification.getNotificationId());
        FCMNotificationUtils.generateNotification(this, notification, new FCMNotificationUtils.FCMNotificationUtilsGenerateNotificationCallback() {

            @Override
            public void didGenerateNotification(Notification generatedNotification) {
                generatedNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify((int) System.currentTimeMillis(), generatedNotification);
            }

            @Override
            public void failedToGenerateNotification() {
                Log.e("SEESAW-PARENTS", "Failed to generate system notification from gcm notification.");
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every notification is posted on this one channel, which must exist first (API 26 on).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    FCMNotification.ALL_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();

        FCMNotification notification = new FCMNotification(data);
        // The broadcast happens even in the foreground, where it is the only delivery. A system
        // notification is posted only in the background.
        broadcastNotification(notification);
        if (!AppUtils.isAppInForeground()) {
            displayNotification(notification);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Hand the new token to the registration service.
        Intent intent = new Intent(this, FCMRegistrationService.class);
        intent.putExtra(FCM_TOKEN_EXTRA, token);
        // enqueueWork schedules FCMRegistrationService under its fixed job ID. That service
        // decides from stored preferences whether to register the token with the backend or
        // refresh it.
        FCMRegistrationService.enqueueWork(this, intent);
    }
}
