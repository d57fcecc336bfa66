package co.dordenia.gc_proto_dev.utils

import Q.J_2
import Q.v_2
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.collection.f_2
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.R
import com.google.android.gms.internal.mlkit_vision_barcode.a6
import com.google.firebase.messaging.FirebaseMessagingService
import g3.o_2
import kotlin.random.Random

class FirebaseNotificationService : FirebaseMessagingService(){
    override fun onMessageReceived(remoteMessage: o_2) {
        // Build the data map from the string entries of the payload, skipping reserved keys
        if (remoteMessage.c == null){
            val aux = f_2<String, String>()
            for (s in remoteMessage.b.keySet()){
                val obj =remoteMessage.b.get(s)
                if (obj is String){
                    if(
                        s.startsWith("google.") || s.startsWith("gcm.") || s.equals("from") || s.equals(
                            "message_type"
                        ) || s.equals("collapse_key")
                    ){
                        continue
                    }

                    val value = obj as String?
                    aux.put(s, value)
                }
            }
            // Storing the map on c lets later reads reuse it instead of rebuilding it.
            remoteMessage.c = aux
        }

        // Non-string payload values were dropped above, so only string entries reach
        // SeesawNotification.
        val srMessage = SeesawNotification(remoteMessage.c!!)
        // If there's no action, don't generate a notification
        if (srMessage.action.isNullOrEmpty() || a6.f) return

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

        val builder = v_2(this, category)
            .setSmallIcon(R.drawable.lone_cloud)
            .setContentTitle(channelName)
            .setContentText(srMessage.message)
            .setDefaults(0)
            .setContentIntent(pendingIntent)
            .setPriority(1)
            .setAutoCancel(true)

        val notificationManager = J_2.from(this)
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
