package co.dordenia.gc_proto_dev

import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import kotlinx.coroutines.r_2

class SignOutRemoveAccountCallback(
    private val activity: MainActivity,
    private val continuation: r_2<JavascriptResultPayload>
) : IMultipleAccountPublicClientApplication.RemoveAccountCallback {

    /**
     * Success hands the continuation a JavascriptNullResult, so the caller gets null rather than a
     * payload.
     */
    override fun onRemoved() {
        continuation.M(JavascriptNullResult())
    }

    /**
     * Removal failures are reported with the code "signoutFailure".
     */
    override fun onError(exception: MsalException) {
        val message = "Failure occurred removing account during signout: $exception"
        val errorResp = MainActivity.buildMicrosoftSignInError(activity,exception, "signoutFailure", message)
        continuation.a0(errorResp)
    }
}
