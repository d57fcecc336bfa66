package co.dordenia.gc_proto_dev;

public final class PendingCallback {

    public final String requestId;

    public final kotlinx.coroutines.r_2 deferred;

    public PendingCallback(String requestId, kotlinx.coroutines.r_2 deferred) {
        this.requestId = requestId;
        this.deferred = deferred;
    }

    public final void cancel() {
        // Drop the entry first, so later lookups by this request id find nothing.
        PendingRequests.pending.remove(this.requestId);
        JavascriptNullResult nullResult = new JavascriptNullResult();
        deferred.M(nullResult);
    }
}
