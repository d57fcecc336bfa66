/*
 * Static wrappers around Android APIs that exist only from newer API levels: notification
 * channels, the StrictMode unbuffered-IO check, account visibility, java.time's DateTimeException
 * and receiver registration with RECEIVER_NOT_EXPORTED. Two methods have empty bodies. No method
 * checks the running API level, so each caller must check it before calling.
 */
package co.dordenia.gc_proto_dev;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.StrictMode;

import java.time.DateTimeException;

public abstract class PlatformCompat {
    /**
     * Default importance; the channel only takes effect once it is passed to
     * NotificationManager.createNotificationChannel.
     */
    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Mutates the given builder in place and returns nothing, so the caller still has to build and
     * apply the policy.
     */
    public static void detectUnbufferedIo(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    /**
     * Makes the account visible to the named package without any prompt to the user.
     */
    public static void setAccountVisibility(AccountManager accountManager, Account account, String packageName) {
        accountManager.setAccountVisibility(account, packageName, AccountManager.VISIBILITY_VISIBLE);
    }

    /**
     * Returns null when no channel with this id has been created yet.
     */
    public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    /**
     * Uses the same id that getAvailabilityChannel looks up, but at high importance; it is not
     * registered until it is passed to the notification manager.
     */
    public static NotificationChannel createAvailabilityChannel(String channelName) {
        return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static DateTimeException createDateTimeException(String message) {
        return new DateTimeException(message);
    }

    /**
     * Receivers registered this way receive no broadcasts sent by other apps; the flag needs API
     * 33 or later.
     */
    public static void registerReceiverNotExported(Context context, android.content.BroadcastReceiver receiver, IntentFilter filter) {

        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static void skipStep()
    {}

    /**
     * Empty body; calling it has no effect.
     */
    public static void doNothing() {
    }
}
