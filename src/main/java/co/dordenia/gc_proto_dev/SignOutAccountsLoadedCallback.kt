/*
 * Handles the account list loaded during sign-out. It finds the first account whose "email" claim
 * equals accountEmail and asks msalApplication to remove it through removeAccountCallback. If the
 * list is null or nothing matches, it completes the deferred at once with JavascriptNullResult. A
 * loading failure completes it exceptionally with a "signoutFailure" error from
 * MainActivity.buildMicrosoftSignInError.
 */
package co.dordenia.gc_proto_dev

import co.dordenia.gc_proto_dev.handlers.AuthError

import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import kotlinx.coroutines.CompletableDeferred

class SignOutAccountsLoadedCallback(private val callback: CompletableDeferred<Any>, private val accountEmail: String, private val msalApplication: IMultipleAccountPublicClientApplication, private val removeAccountCallback: SignOutRemoveAccountCallback, private val activity: MainActivity):
    IPublicClientApplication.LoadAccountsCallback {
    override fun onTaskCompleted(result: MutableList<IAccount>?) {

        // Once set, this stops the loop and keeps this method from completing the deferred.
        var removedAccount = false
        // After the account is found, remove it
        if (result != null) {
            for (account in result) {
                // Stop once an account has been removed
                if (removedAccount) break

                // Accounts with no claims, or no email claim, are skipped and never match.
                val claims = account.claims ?: continue
                val email = claims["email"] ?: continue
                // The safe cast turns a non-string claim into null, which never equals
                // accountEmail.
                if (email as? String == accountEmail) {
                    msalApplication.removeAccount(account, removeAccountCallback)
                    removedAccount = true
                }
            }
        }
        // After a removal the deferred is left open here, for the removal callback's path to
        // complete.
        if (!removedAccount) {
            callback.complete(JavascriptNullResult())
        }
    }

    override fun onError(e: MsalException) {
        val message = "Failure occurred loading accounts during signout: $e"
        callback.completeExceptionally(MainActivity.buildMicrosoftSignInError(
            context = activity,
            msalException = e,
            errorCode = "signoutFailure",
            debugMessage = message
        ))
    }
}
