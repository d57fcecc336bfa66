/*
 * Enumerates the auth actions: single sign-on, sign-out and push-token clearing, plus unknown.
 */
package co.dordenia.gc_proto_dev.handlers

internal enum class AuthJavascriptAction {
    doSingleSignOn,
    doSignOut,
    clearPushToken,
    unknown
}
