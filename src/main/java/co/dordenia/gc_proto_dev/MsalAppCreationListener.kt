/*
 * Handles the outcome of creating a multiple-account MSAL application. On success it starts
 * interactive token acquisition from activity, prompting the user to select an account and asking
 * for the user.read and email scopes. Its MsalAuthCallback receives the same deferred, so the
 * sign-in result is delivered there. On failure it wraps the exception via
 * hostActivity.makeMicrosoftSignInError with the code createMsalApplicationFailed.
 */
package co.dordenia.gc_proto_dev

import co.dordenia.gc_proto_dev.handlers.AuthError
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.exception.MsalException
import kotlinx.coroutines.CompletableDeferred

class MsalAppCreationListener(val activity: MainActivity, val hostActivity: MainActivity, val continuation: CompletableDeferred<Any>): IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
    override fun onCreated(application: IMultipleAccountPublicClientApplication) {
        val parameters = AcquireTokenParameters.Builder()
            .startAuthorizationFromActivity(activity)
            .withPrompt(Prompt.SELECT_ACCOUNT)
            .withScopes(listOf("user.read", "email"))
            .withCallback(MsalAuthCallback(hostActivity, continuation))
            .build()
        application.acquireToken(parameters)
    }

    override fun onError(exception: MsalException) {
        val message = "Could not initialize PublicClientApplication instance for sign on: $exception"
        val error: AuthError.microsoftSignInFailed = hostActivity.makeMicrosoftSignInError(
            exception,
            "createMsalApplicationFailed",
            message
        )
        // Any coroutine awaiting the deferred then throws this error.
        continuation.completeExceptionally(error)

    }
}
