/*
 * Enumerates the push action names a handler matches, plus an unknown entry.
 */
package co.dordenia.gc_proto_dev.handlers

enum class PushJavascriptAction {
    checkPushToken,
    handleNativeEntry,
    unknown
}
