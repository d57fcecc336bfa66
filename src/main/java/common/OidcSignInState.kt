package common

import kotlinx.coroutines.CompletableDeferred

/** The OIDC sign-in in progress, completed by OIDCReceivedIDTokenRedirectActivity. */
object OidcSignInState {
    var inProgress = false
    var pendingResult: CompletableDeferred<Any>? = null
}
