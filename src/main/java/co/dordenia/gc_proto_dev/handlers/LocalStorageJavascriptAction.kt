/*
 * Enumerates the local storage action names a handler matches, plus an unknown entry.
 */
package co.dordenia.gc_proto_dev.handlers

enum class LocalStorageJavascriptAction {
    getItem,
    setItem,
    removeItem,
    clear,
    unknown
}
