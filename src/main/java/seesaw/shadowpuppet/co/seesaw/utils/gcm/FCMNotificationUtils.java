/*
 * Builds Android system notifications from received FCM notifications. generateNotification checks
 * the notification ID, its deep-link and the session, fetches full details from the backend, loads
 * the image named in the response, and hands the finished Notification to the caller's callback.
 * Each of these steps is asynchronous, so the result arrives later, not as a return value.
 * generateReloadedNotification instead builds synchronously and returns null when it can't build.
 * Both paths start from defaultNotificationBuilder and wrap their target intent with
 * generateIntent, so every notification shares one channel, title, small icon and tap behavior.
 */
package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.messaging.ReloadedFCMNotificationsActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.NotificationAction;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FCMNotificationUtils {

    /**
     * Common base for every notification: the app name as title, the push message as body, default
     * priority (0) and the shared channel ID, which FcmIntentListenerService creates on API 26 and
     * later. Callers add the large icon and the tap intent.
     */
    private static NotificationCompat.Builder defaultNotificationBuilder(Context context, FCMNotification notification) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, FCMNotification.ALL_CHANNEL_ID);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        notificationBuilder.setContentText((CharSequence) notification.getMessage());
        notificationBuilder.setPriority(0);
        notificationBuilder.setSmallIcon(R.drawable.notification_small_icon);
        return notificationBuilder;
    }

    /**
     * Changes the passed intent's action and flags before wrapping it. The request code comes from
     * the current time, so notifications built in different milliseconds get separate
     * PendingIntents and don't reuse an older one with other extras. The cast keeps only the low
     * 32 bits of the time. The app targets API 31+, where a PendingIntent must say it is immutable.
     */
    private static PendingIntent generateIntent(Context context, Intent targetIntent) {
        targetIntent.setAction(Intent.ACTION_VIEW);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), targetIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The three guard checks are the only places that call failedToGenerateNotification. Once the
     * backend request is sent, both the success and failure branches end in
     * didGenerateNotification, falling back to the push's own deep-link and the default icon.
     */
    public static void generateNotification(final Context context, final FCMNotification notification, final FCMNotificationUtilsGenerateNotificationCallback callback) {
        // Only continue if a notification ID and a deep-link can be constructed.
        String notificationId = notification.getNotificationId();
        if (notificationId == null) {
            callback.failedToGenerateNotification();
            return;
        }
        Uri deepLinkUri = notification.generateDeepLinkingUri();
        if (deepLinkUri == null) {
            callback.failedToGenerateNotification();
            return;
        }
        // Make sure the session is valid before making any requests to the backend.
        if (!Session.getInstance().hasValidSession()) {
            callback.failedToGenerateNotification();
            return;
        }

        // Make a request to get the full data for the notification.
        final Uri uri = deepLinkUri;
        NetworkAdaptor.getNotificationInfo(notificationId, new NetworkAdaptor.APICallback<NotificationInfoResponse>() {

            @Override
            public void success(final NotificationInfoResponse response) {
                // The image URL comes from the backend response, not the push payload. loadImage
                // reports null on failure or cancellation, so the notification is still built.
                loadImage(response.notification.imageUrl, new FCMNotificationUtilsImageCallback() {

                    @Override
                    public void finishLoadingImage(Bitmap image) {

                        // Pick the notification's deep-link.
                        Uri uri2 = uri;
                        // Only family-app builds switch the target. When the backend action is a
                        // URL of universal-link type, its urlString replaces the push deep-link;
                        // any other action or URL type keeps the URI built from the push data.
                        if (AppConfig.getInstance().isFamilyApp() && response.notification.action.getActionType() == NotificationAction.ActionType.URL) {
                            NotificationAction.UrlContent urlContent = response.notification.action.urlContent;
                            if (urlContent.getURLType() == NotificationAction.UrlContent.URLType.UNIVERSAL_LINK) {
                                uri2 = Uri.parse(urlContent.urlString);
                            }

                        }
                        // Deliver the task completion callback.
                        if (image != null) {
                            Notification notification2 = generateNotificationHelper(context, uri2, notification, image);
                            callback.didGenerateNotification(notification2);
                        } else {
                            Notification notification2 = generateNotificationHelper(context, uri2, notification, null);
                            callback.didGenerateNotification(notification2);
                        }
                    }
                });
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Family conversation deep-links are redirected to the inbox on the beta host.
                Uri params = uri;
                if (uri.toString().contains("sp://app_redirect/family/conversation")) {
                    params = Uri.parse("https://beta.classroom.example/app_redirect/inbox" + uri.getPath());
                }

                // Deliver the task completion callback.
                Notification notification2 = generateNotificationHelper(context, params, notification, null);
                callback.didGenerateNotification(notification2);
            }
        });
    }

    /**
     * Tapping opens DeepLinkingActivity with the chosen URI as intent data and the notification ID
     * as the NOTIFICATION_ID extra. A null bitmap selects the bundled large icon, decoded from
     * resources on each call.
     */
    private static Notification generateNotificationHelper(Context context, Uri uri, FCMNotification notification, Bitmap imageBitmap) {
        NotificationCompat.Builder notificationBuilder = FCMNotificationUtils.defaultNotificationBuilder(context, notification);

        Intent intent = new Intent(context, DeepLinkingActivity.class);
        intent.setData(uri);
        intent.putExtra("NOTIFICATION_ID", notification.getNotificationId());

        PendingIntent pendingIntent = generateIntent(context, intent);
        notificationBuilder.setContentIntent(pendingIntent);

        if (imageBitmap == null) {
            Bitmap notificationLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large_icon);
            notificationBuilder.setLargeIcon(notificationLargeIcon);
        } else {
            notificationBuilder.setLargeIcon(imageBitmap);
        }
        return notificationBuilder.build();
    }

    /**
     * Synchronous counterpart of generateNotification for reloaded notifications. It returns null
     * when there is no valid session or when the helper finds nothing to open, and the caller then
     * posts nothing.
     */
    public static Notification generateReloadedNotification(Context context, FCMNotification notification) {
        if (!Session.getInstance().hasValidSession()) {
            return null;
        }

        return generateReloadedNotificationHelper(context, notification);
    }

    private static Notification generateReloadedNotificationHelper(Context context, FCMNotification notification) {
        Intent targetIntent = null;

        // Only a reloaded-messaging notification with an action gets a target. The whole
        // FCMNotification is put in the intent, so ReloadedFCMNotificationsActivity receives the
        // notification object itself rather than a deep-link URI.
        if (notification.getCategory() == FCMNotification.Category.RELOADED_MESSAGING && notification.hasAction()) {
            // Create a notification for the message
            targetIntent = new Intent(context, ReloadedFCMNotificationsActivity.class);
            targetIntent.putExtra("FCM_NOTIFICATION_KEY", notification);
        }

        if (targetIntent == null) {
            return null;
        }

        NotificationCompat.Builder notificationBuilder = FCMNotificationUtils.defaultNotificationBuilder(context, notification);
        // Reloaded notifications never fetch an image and always use the bundled large icon.
        Bitmap notificationLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large_icon);
        notificationBuilder.setLargeIcon(notificationLargeIcon);

        PendingIntent pendingIntent = generateIntent(context, targetIntent);
        notificationBuilder.setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }

    /**
     * Default display options are used. The listener turns each of the loader's outcomes into one
     * finishLoadingImage call, passing the bitmap on success and null on cancellation or failure;
     * the start event is ignored.
     */
    private static void loadImage(String imageUrl, final FCMNotificationUtilsImageCallback callback) {
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().build();
        ImageLoader imageLoader = ImageLoader.getInstance();

        imageLoader.loadImage(imageUrl, displayOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                callback.finishLoadingImage(null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap imageBmp) {
                callback.finishLoadingImage(imageBmp);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callback.finishLoadingImage(null);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

        });
    }


    // Callbacks

    private interface FCMNotificationUtilsImageCallback {

        void finishLoadingImage(Bitmap image);
    }

    /**
     * Receives the result of generateNotification. The built Notification is not yet posted, so
     * the receiver must call NotificationManager.notify itself, as FcmIntentListenerService does.
     */
    public interface FCMNotificationUtilsGenerateNotificationCallback {

        void didGenerateNotification(Notification notification);

        void failedToGenerateNotification();
    }
}
