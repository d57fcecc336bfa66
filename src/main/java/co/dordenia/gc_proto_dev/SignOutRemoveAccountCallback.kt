/*
 * Ends sign-out: a removed account completes the continuation with a JavascriptNullResult, and a
 * removal error fails it with code "signoutFailure" and the exception in the message.
 */
package co.dordenia.gc_proto_dev

import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import kotlinx.coroutines.CompletableDeferred

class SignOutRemoveAccountCallback(
    private val activity: MainActivity,
    private val continuation: CompletableDeferred<Any>
) : IMultipleAccountPublicClientApplication.RemoveAccountCallback {

    override fun onRemoved() {
        // Success is signalled by a null-valued result rather than by any account data.
        continuation.complete(JavascriptNullResult())
    }

    override fun onError(exception: MsalException) {
        val message = "Failure occurred removing account during signout: $exception"
        val errorResp = MainActivity.buildMicrosoftSignInError(activity,exception, "signoutFailure", message)
        continuation.completeExceptionally(errorResp)
    }
}
