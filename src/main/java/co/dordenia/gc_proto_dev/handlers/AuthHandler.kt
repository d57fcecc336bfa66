/*
 * Serves the auth namespace of JavaScript messages from the web view: resolveAction matches the
 * message action to an AuthJavascriptAction and returns a CompletableDeferred for the caller to
 * wait on, or null for an unrecognised action. Google and Clever sign-in store the deferred on the
 * activity as pendingVideoCallback and launch an activity, and Microsoft sign-in also hands it to
 * an MSAL creation listener, so their results are completed outside this class. Google and Clever
 * sign-out and push-token clearing complete their deferred before returning, while Microsoft
 * sign-out leaves that to SignOutAccountsCallback. Most service branches dereference the activity
 * with !!, so a null activity makes them throw instead of completing the deferred.
 */
package co.dordenia.gc_proto_dev.handlers

import android.content.Intent
import android.webkit.CookieManager

import co.dordenia.gc_proto_dev.CleverLoginActivity
import co.dordenia.gc_proto_dev.ScriptResultCallback
import co.dordenia.gc_proto_dev.JavascriptMessage
import co.dordenia.gc_proto_dev.JavascriptNullResult
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.MsalAppCreationListener
import co.dordenia.gc_proto_dev.SignOutAccountsCallback
import co.dordenia.gc_proto_dev.R
import co.dordenia.gc_proto_dev.SeesawWebview

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.common.base.Enums
import com.microsoft.identity.client.PublicClientApplication

import kotlinx.coroutines.CompletableDeferred

class AuthHandler(webView: SeesawWebview, private val activity: MainActivity?) :
    JavascriptHandler(webView) {
    override fun getNamespaceProvider() = ActionGroup(0)

    override fun resolveAction(message: JavascriptMessage): CompletableDeferred<Any>? {
        // Guava's Enums.getIfPresent only matches a constant name exactly, case included, and any
        // other string falls back to unknown, which makes resolveAction return null.
        val action = Enums.getIfPresent(AuthJavascriptAction::class.java, message.action)
            .or(AuthJavascriptAction.unknown)

        val currentActivity = this.activity;

        return when (action) {
            AuthJavascriptAction.doSingleSignOn -> {

                val signInMessage = CompletableDeferred<Any>()
                // The cast assumes a string-keyed map, and a null parameters object throws here
                // before any service is checked.
                val parameters = message.parameters as Map<String, Any>

                if (!parameters.containsKey("service")) {
                    signInMessage.completeExceptionally(
                        AuthError.signInFailed("failed to get authService in AuthHandler.handleSingleSignOnMessageAsync")
                    )
                } else {
                    when(parameters["service"]) {
                        "google" -> {
                            // Without serverClientId the deferred is returned as it is, neither
                            // completed by this method nor stored on the activity.
                            if (!parameters.containsKey("serverClientId")) return signInMessage

                            val serverClientId = parameters["serverClientId"] as String
                            // The deferred is stored on the activity before the intent is
                            // launched, and completing it for Google sign-in is left to code
                            // outside this method.
                            currentActivity!!.pendingVideoCallback = signInMessage

                            val opts = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestIdToken(serverClientId)
                                .build()
                            val signInClient = GoogleSignIn.getClient(currentActivity, opts)
                            val signInIntent = signInClient.signInIntent
                            // signOut is requested on the same client after its sign-in intent is
                            // taken and before that intent is launched.
                            signInClient.signOut()

                            currentActivity.documentLauncher.launch(signInIntent)
                        }

                        "clever" -> {
                            currentActivity!!.pendingVideoCallback = signInMessage

                            val cleverLoginIntent =
                                Intent(currentActivity, CleverLoginActivity::class.java)

                            // Launch the Clever login activity
                            currentActivity.launcher.launch(cleverLoginIntent)
                        }

                        "microsoft" -> {
                            if (!parameters.containsKey("clientId")) return signInMessage

                            val clientId = parameters["clientId"] as String

                            // The same deferred is held by the activity and passed to
                            // MsalAppCreationListener, so either side may complete it.
                            currentActivity!!.pendingVideoCallback = signInMessage

                            // MSAL builds the multiple-account client from the msal_config raw
                            // resource, and the listener receives the activity twice along with
                            // the deferred.
                            PublicClientApplication.createMultipleAccountPublicClientApplication(
                                currentActivity.applicationContext,
                                R.raw.msal_config,
                                MsalAppCreationListener(currentActivity, currentActivity, signInMessage)
                            )
                        }

                        else -> {
                            // A service of "apple", for example, fails the deferred with "Unknown
                            // authService 'apple' in AuthHandler.handleSingleSignOnMessageAsync".
                            signInMessage.completeExceptionally(
                                AuthError.signInFailed(
                                    "Unknown authService '${parameters["service"]}' in " +
                                            "AuthHandler.handleSingleSignOnMessageAsync"
                                )
                            )
                        }
                    }
                }

                // The deferred is returned in whatever state it reached: already failed for a
                // missing or unknown service, still pending for the flows that were started.
                signInMessage
            }

            AuthJavascriptAction.doSignOut -> {
                val signOutMessage = CompletableDeferred<Any>()
                val parameters = message.parameters as Map<String, Any>
                if (!parameters.containsKey("service")) {
                    signOutMessage.completeExceptionally(
                        AuthError.signOutFailed("failed to get authService in AuthHandler.handleSignOutMessageAsync")
                    )
                } else {
                    when(parameters["service"]) {
                        "google" -> {
                            val opts = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
                            val signInClient = GoogleSignIn.getClient(currentActivity!!, opts)
                            // The sign-out task is not awaited, and the deferred is completed with
                            // a null result right after the request is made.
                            signInClient.signOut()

                            signOutMessage.complete(JavascriptNullResult())
                        }

                        "clever" -> {
                            // This bare !! only checks that an activity exists, so with a null
                            // activity it throws before any cookies are cleared.
                            currentActivity!!
                            // Clear cookies
                            val cookieManager = CookieManager.getInstance()
                            // removeAllCookies clears every cookie in the app's WebView cookie
                            // store, not only Clever's, and ScriptResultCallback receives its
                            // outcome while the deferred is completed at once.
                            cookieManager.removeAllCookies(ScriptResultCallback())
                            signOutMessage.complete(JavascriptNullResult())
                        }

                        "microsoft" -> {
                            // A missing or non-string personEmail makes this cast throw out of
                            // resolveAction rather than failing the deferred.
                            val personEmail = parameters["personEmail"] as String

                            // Completing the sign-out deferred is left to SignOutAccountsCallback,
                            // which receives the deferred, the activity and the email.
                            PublicClientApplication.createMultipleAccountPublicClientApplication(
                                currentActivity!!.getApplicationContext(),
                                R.raw.msal_config,
                                SignOutAccountsCallback(signOutMessage, currentActivity, personEmail)
                            )
                        }

                        else -> {
                            signOutMessage.completeExceptionally(
                                AuthError.signOutFailed("Unknown authService '${parameters["service"]}' in " +
                                        "AuthHandler.handleSignOutMessageAsync")
                            )
                        }
                    }
                }

                signOutMessage
            }

            AuthJavascriptAction.clearPushToken -> {

                val fcmMessage = CompletableDeferred<Any>()

                // Extract personId from message parameters
                val personId = message.parameters?.get("personId") as? String

                // The literal string "null", not a Kotlin null, is reported when no personId is
                // given or nothing is stored for it.
                var token = "null"

                // If personId is provided, attempt to retrieve the token
                if (personId != null) {
                    // Tokens are kept per person, so personId "42" gives the key "42:fcmToken".
                    val key = "$personId:fcmToken"
                    // The token is read before the key is cleared below, so the reply still
                    // carries the last stored value, and the entry is cleared whether or not a
                    // value was found.
                    val storedToken = AppState.preferences
                        .getString(key, null) // Retrieve the token for the specific personId
                    if (storedToken != null) {
                        token = storedToken
                    }
                    // Clear the stored token
                    AppState.preferences
                        .edit()
                        .putString(key, null)
                        .apply()
                }

                // The deferred is completed before it is returned, giving for example token "abc"
                // with tokenType "fcm", or token "null" when nothing was stored.
                fcmMessage.complete(mapOf("token" to token, "tokenType" to "fcm"))
                fcmMessage
            }

            // Unknown actions produce no deferred at all.
            AuthJavascriptAction.unknown -> null;
        }
    }
}
