package co.dordenia.gc_proto_dev;

/**
 * Both fields are final and set without checks, so null can be stored.
 */
public final class PendingHandler {

    public final kotlinx.coroutines.r_2 deferred;

    public final co.dordenia.gc_proto_dev.handlers.FilePickerOptions action;

    public PendingHandler(kotlinx.coroutines.r_2 deferred, co.dordenia.gc_proto_dev.handlers.FilePickerOptions action) {
        this.deferred = deferred;
        this.action = action;
    }
}
