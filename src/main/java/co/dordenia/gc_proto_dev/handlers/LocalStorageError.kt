/*
 * Groups local storage failures; malformedRequest reports its class name as errorCode.
 */
package co.dordenia.gc_proto_dev.handlers

sealed class LocalStorageError {
    class malformedRequest: Exception()
}
