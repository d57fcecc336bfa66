/*
 * Holds the deferred waiting for a file-picker outcome together with the FilePickerOptions of that
 * request; both fields are fixed at construction.
 */
package co.dordenia.gc_proto_dev;

public final class PendingHandler {

    public final kotlinx.coroutines.CompletableDeferred<Object> deferred
;

    public final co.dordenia.gc_proto_dev.handlers.FilePickerOptions action;

    public PendingHandler(kotlinx.coroutines.CompletableDeferred<Object> deferred
, co.dordenia.gc_proto_dev.handlers.FilePickerOptions action) {
        this.deferred = deferred;
        this.action = action;
    }
}
