/*
 * Enumerates the debug actions: API host, logs, device logging and feature flags, plus unknown.
 */
package co.dordenia.gc_proto_dev.handlers

internal enum class DebugJavascriptAction {
    setApiHost,
    getLogs,
    logToDevice,
    getFeatureFlags,
    unknown
}
