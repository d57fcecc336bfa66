/*
 * Gives the page two push-related actions: collecting the push payload or universal link held on
 * MainActivity, and fetching the Firebase messaging token for a person. Entry data is read from
 * the shared MainActivity and then cleared there, so each value is handed over at most once. The
 * token request returns a Deferred that completes later, from Firebase's listener or the Play
 * services check. The Android 13 notification permission is requested alongside it without
 * affecting that result.
 */
package co.dordenia.gc_proto_dev.handlers

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.dordenia.gc_proto_dev.JavascriptMessage
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.SeesawWebview
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.internal.mlkit_vision_barcode.AppState

import com.google.common.base.Enums
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

internal class PushHandler(webview: SeesawWebview, val activity: MainActivity): JavascriptHandler(webview) {
    override fun getNamespaceProvider(): ActionGroup {
        return ActionGroup(6)
    }

    override fun resolveAction(message: JavascriptMessage): Deferred<Any?>? {
        //Resolve our action, using unknown as a default value if we can't translate.
        val action: PushJavascriptAction? = Enums.getIfPresent(PushJavascriptAction::class.java, message.action)
            .or(PushJavascriptAction.unknown)
        var result: Deferred<Any?>? = null
        when (action) {
            null, PushJavascriptAction.unknown -> return null
            PushJavascriptAction.handleNativeEntry -> {
                val data = mutableMapOf<String, Any>()

                val pushPayload = activity.pushPayload
                val universalLink = activity.universalLink

                // A push payload takes priority, and only the value returned is cleared. When both
                // are set, the link stays for the next call. With neither set, the page gets an
                // empty map.
                if (pushPayload != null) {
                    data["pushNotification"] = pushPayload
                    activity.apply {
                        this.pushPayload = null
                    }
                } else if (universalLink != null) {
                    data["universalLink"] = universalLink
                    activity.apply {
                        this.universalLink = null
                    }
                }

                result = CompletableDeferred(data)
            }
            // personId is required. The elvis return fires only when it is missing or not a
            // string, and then gives AuthError.malformedRequest.
            PushJavascriptAction.checkPushToken -> {

                (message.parameters?.get("personId") as? String)?.also { personId ->
                    val pending = CompletableDeferred<Any?>()
                    // result is set before the token arrives, so the caller gets a pending
                    // Deferred.
                    result = pending
                    //Fetch the Firebase messaging token.
                    activity.apply {
                        val context = this
                        val googleAPI = GoogleApiAvailability.getInstance()
                        val resultCode = googleAPI.isGooglePlayServicesAvailable(context)
                        if (resultCode == ConnectionResult.SUCCESS) {
                            // The token is stored per person, so personId p42 gives the key
                            // p42:fcmToken. The same token string then completes the Deferred.
                            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                                // Kept for the person, for auth's clearPushToken
                                AppState.preferences.edit().putString("$personId:fcmToken", it.result).apply()
                                pending.complete(it.result)
                            }
                        } else {
                            // Without Play services the request still resolves, with a PushError
                            // value instead of a token.
                            pending.complete(PushError.noPlayServices())
                        }
                        //Request POST_NOTIFICATIONS only on Android 13 and later
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The permission prompt runs whatever the Play services outcome. Its
                            // answer never reaches the page through this Deferred.
                            when {
                                ContextCompat.checkSelfPermission(
                                    context, Manifest.permission.POST_NOTIFICATIONS
                                ) == PackageManager.PERMISSION_GRANTED -> {
                                    //We already have permissions, you're good to go.
                                }
                                else -> {
                                    //The permissions dialog does not have a promise based result, so we just request it.
                                    ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
                                }
                            }
                        }
                    }
                } ?: return CompletableDeferred(AuthError.malformedRequest())
            }
        }

        return result
    }
}
