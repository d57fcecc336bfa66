/*
 * Pairs a request key with the deferred waiting on it, so the request can be dropped from the
 * shared pending-call map.
 */
package co.dordenia.gc_proto_dev;

public final class PendingCallback {

    public final String requestId;

    public final kotlinx.coroutines.CompletableDeferred<Object> deferred;

    public PendingCallback(String requestId, kotlinx.coroutines.CompletableDeferred<Object> deferred) {
        this.requestId = requestId;
        this.deferred = deferred;
    }

    /**
     * Completes normally with a null JavaScript result rather than exceptionally, so the waiter
     * sees no error; removing a key that is absent does nothing.
     */
    public final void cancel() {
        PendingRequests.pending.remove(this.requestId);
        JavascriptNullResult nullResult = new JavascriptNullResult();
        deferred.complete(nullResult);

    }
}
