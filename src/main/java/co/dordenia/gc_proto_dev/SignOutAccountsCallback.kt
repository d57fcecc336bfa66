/*
 * Starts sign-out once the multiple-account MSAL application has been created. It wires a remove
 * callback into an accounts-loaded callback and asks the application for its accounts, passing
 * along the email of the account to sign out. If creation fails, the continuation fails with code
 * "createMsalApplicationFailed" and the exception in the message.
 */
package co.dordenia.gc_proto_dev

import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import kotlinx.coroutines.CompletableDeferred

class SignOutAccountsCallback(
    private val continuation: CompletableDeferred<Any>,
    private val activity: MainActivity,
    private val accountEmail: String
) : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {

    /**
     * Accounts can only be fetched after the application exists. SignOutAccountsLoadedCallback gets the
     * remove callback so it can remove each loaded account.
     */
    override fun onCreated(application: IMultipleAccountPublicClientApplication) {
        val removeAccountCallback = SignOutRemoveAccountCallback(
            activity,
            continuation
        )
        val accountsLoadedCallback = SignOutAccountsLoadedCallback(
            continuation,
            accountEmail,
            application,
            removeAccountCallback,
            activity
        )
        // The result arrives through accountsLoadedCallback, so nothing here completes the
        // continuation on success.
        application.getAccounts(accountsLoadedCallback)
    }

    override fun onError(exception: MsalException) {
        val message = "Could not initialize PublicClientApplication instance for sign out: $exception"
        val errorResp = MainActivity.buildMicrosoftSignInError(
            activity,
            exception,
            "createMsalApplicationFailed",
            message
        )
        continuation.completeExceptionally(errorResp)
    }
}
