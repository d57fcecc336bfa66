/*
 * Receives the browser redirect that ends an OIDC sign-in and turns its URI query into the outcome
 * of the pending sign-in held in OidcSignInState. onCreate and onNewIntent both pass their intent
 * to handleRedirectIntent and then finish. That method checks the query for a result, an error
 * code or an ID token, and it completes or fails the stored result. It then brings MainActivity
 * back to the front.
 */
package co.dordenia.gc_proto_dev

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import co.dordenia.gc_proto_dev.handlers.AuthError
import co.dordenia.gc_proto_dev.handlers.SingleSignOnResponse
import common.Localization
import common.OidcSignInState

/**
 * Class to receive result from OIDC sign-in.
 */
class OIDCReceivedIDTokenRedirectActivity() : Activity() {

    /**
     * A null intent or a URI-less intent leaves OidcSignInState untouched but still relaunches
     * MainActivity.
     */
    fun handleRedirectIntent(intent: Intent?) {
        val uri = intent?.data
        if (uri != null) {
            OidcSignInState.inProgress = false
            val tcs = OidcSignInState.pendingResult
            if (tcs != null) {
                // Cleared before completing, so a repeated redirect finds null and skips
                // completion instead of completing the same result twice.
                OidcSignInState.pendingResult = null
                // Only the key's presence is checked, so "?oidc_server=" with an empty value still
                // passes.
                if (!uri.queryParameterNames.contains("oidc_server")) {
                    tcs.completeExceptionally(
                        AuthError.oidcSignInFailed(
                            "Could not acquire token: No result returned.",
                            Localization.localizedString("acquireTokenNoResultFound", "Could not acquire token: No result returned.")
                        )
                    )
                } else {
                    val errorCode = uri.getQueryParameter("error_code")
                    // An error code wins even when a token is present:
                    // "?oidc_server=x&error_code=42&id_token=abc" fails with "errorCode: 42".
                    if (errorCode != null) {
                        val errorMessage = "errorCode: $errorCode"
                        tcs.completeExceptionally(
                            AuthError.oidcSignInFailed(
                                errorMessage,
                                Localization.localizedString("acquireTokenUnexpectedFailure", errorMessage)
                            )
                        )
                    } else {
                        val idToken = uri.getQueryParameter("id_token")
                        // An empty "id_token=" value is treated the same as a missing one.
                        if (idToken.isNullOrEmpty()) {
                            tcs.completeExceptionally(
                                AuthError.oidcSignInFailed(
                                    "Could not acquire token: No ID token returned.",
                                    Localization.localizedString("acquireTokenNoIDTokenFound", "Could not acquire token: No ID token returned.")
                                )
                            )
                        } else {
                            tcs.complete(SingleSignOnResponse(idToken))
                        }
                    }
                }
            }
        }
        // Bring the existing MainActivity back to the front
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(mainIntent)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleRedirectIntent(intent)
        // Finishing keeps this activity out of the back stack after it has handled the redirect.
        finish()
    }

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleRedirectIntent(intent)
        finish()
    }
}
