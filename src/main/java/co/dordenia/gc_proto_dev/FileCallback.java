package co.dordenia.gc_proto_dev;

import co.dordenia.gc_proto_dev.handlers.FileError;

/**
 * Both outcomes go to the same deferred: success gives a JavascriptNullResult, cancellation a
 * FileError.userCancelled.
 */
public final class FileCallback implements H1.e_2, H1.b_2 {

    public final kotlinx.coroutines.r_2 deferred;

    @Override
    public void onSuccess(Object ignored) {
        JavascriptNullResult nullResult = new JavascriptNullResult();
        deferred.M(nullResult);
    }

    // Called when the operation was cancelled
    @Override
    public void b() {
        deferred.a0(new FileError.userCancelled());
    }

    public FileCallback(kotlinx.coroutines.r_2 deferred) {
        this.deferred = deferred;
    }
}
