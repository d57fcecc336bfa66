/*
 * Adapts the MSAL sign-in callbacks to coroutine deferreds. Errors and cancellation fail the
 * continuation with an error from MainActivity.buildMicrosoftSignInError. Denied access and cancel
 * both use code "userCancelled", and every other error uses "acquireTokenFailed". The continuation
 * is never completed normally here, so whoever awaits it sees only failures.
 */
package co.dordenia.gc_proto_dev

import co.dordenia.gc_proto_dev.handlers.AuthError
import co.dordenia.gc_proto_dev.handlers.SingleSignOnResponse

import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException

import kotlinx.coroutines.CompletableDeferred

class MsalAuthCallback(
    private val activity: MainActivity,
    private val continuation: CompletableDeferred<Any>
) : AuthenticationCallback {
    override fun onError(exception: MsalException?) {
        // errorCode is read only from a non-null exception; a null exception takes the generic
        // branch, whose message then reads "Could not acquire token: null".
        if (exception?.errorCode == "access_denied") {
            continuation.completeExceptionally(
                MainActivity.buildMicrosoftSignInError(
                    activity,
                    exception,
                    "userCancelled",
                    "User has denied access to the authorization scope requested."
                )
            )
        } else {
            continuation.completeExceptionally(
                MainActivity.buildMicrosoftSignInError(
                    activity,
                    exception,
                    "acquireTokenFailed",
                    "Could not acquire token: $exception"
                )
            )
        }
    }

    /**
     * Success and its failures go to activity.pendingVideoCallback, not to this continuation. If
     * pendingVideoCallback is null, nothing is delivered.
     */
    override fun onSuccess(result: IAuthenticationResult?) {
        if (result != null) {
            // The token is read from the result's account, and a null token is reported as a
            // sign-in failure rather than passed on empty.
            val idToken = result.account.idToken
            if (idToken != null) {
                this.activity.pendingVideoCallback?.complete(SingleSignOnResponse(idToken))
            } else {
                this.activity.pendingVideoCallback?.completeExceptionally(AuthError.microsoftSignInFailed("Missing idToken"))
            }
        } else {
            this.activity.pendingVideoCallback?.completeExceptionally(AuthError.microsoftSignInFailed("Missing IAuthenticationResult"))

        }
    }

    /**
     * Cancellation uses the same "userCancelled" code as denied access, but with no exception
     * attached.
     */
    override fun onCancel() {
        continuation.completeExceptionally(
            MainActivity.buildMicrosoftSignInError(
                activity,
                null,
                "userCancelled",
                "User cancelled authentication."
            )
        )
    }
}
