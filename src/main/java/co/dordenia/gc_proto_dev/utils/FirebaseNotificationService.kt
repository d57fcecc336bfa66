package co.dordenia.gc_proto_dev.utils

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.R
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random

class FirebaseNotificationService : FirebaseMessagingService(){
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The data map holds the payload's string entries, without the reserved keys
        val srMessage = SeesawNotification(remoteMessage.data)
        // If there's no action, don't generate a notification
        if (srMessage.action.isNullOrEmpty() || AppState.isInForeground) return

        // Create an intent. This how we will store the intent data that comes in.
        val intent = Intent(this, MainActivity::class.java)
        // Add the notification data to the intent
        intent.putExtra("INITIAL_PUSH_PAYLOAD", srMessage.map)

        // Random request code for the pending intent
        val id = Random.nextInt()

        // Immutable so the payload extras cannot be changed by whoever fires the intent.
        val flag = PendingIntent.FLAG_IMMUTABLE

        // Create the launchable intent
        val pendingIntent = PendingIntent.getActivity(this, id, intent, flag)


        // The title is the channel name, not text from the push.
        val category = getString(R.string.channel_id)
        val channelName = getString(R.string.channel_name)

        val builder = NotificationCompat.Builder(this, category)
            .setSmallIcon(R.drawable.lone_cloud)
            .setContentTitle(channelName)
            .setContentText(srMessage.message)
            .setDefaults(0)
            .setContentIntent(pendingIntent)
            .setPriority(1)
            .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(this)

        // A random id means a new push normally adds a notification rather than replacing an
        // earlier one.
        val notification = builder.build()

        // The notification gets its own random id
        notificationManager.notify(Random.nextInt(), notification)
    }

    /**
     * Called when the FCM registration token is updated.
     */
    override fun onNewToken(token: String) {
        Log.d("notification_service", "Received new token")
    }
}
