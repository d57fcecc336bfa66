package co.dordenia.gc_proto_dev;

import co.dordenia.gc_proto_dev.handlers.FileError;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Both outcomes go to the same deferred: success gives a JavascriptNullResult, cancellation a
 * FileError.userCancelled.
 */
public final class FileCallback implements OnSuccessListener<Object>, OnCanceledListener, Callback {

    public final String url;

    public final kotlinx.coroutines.CompletableDeferred<Object> deferred;

    @Override
    public void onSuccess(Object ignored) {
        JavascriptNullResult nullResult = new JavascriptNullResult();
        deferred.complete(nullResult);
    }

    // Called when the operation was cancelled
    @Override
    public void onCanceled() {
        deferred.completeExceptionally(new FileError.userCancelled());
    }

    // The upload's answer: a non-2xx status fails it
    @Override
    public void onResponse(Response response) throws IOException {
        PendingRequests.pending.remove(url);
        response.body().close();
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            deferred.completeExceptionally(new FileError.assetUploadFailure());
        }
    }

    // OkHttp reports a cancelled call as an IOException "Canceled", or as the error of the socket
    // that cancelling closed; cancelUpload may already have dropped the call
    @Override
    public void onFailure(Request request, IOException e) {
        com.squareup.okhttp.Call call = PendingRequests.pending.remove(url);
        if (call == null || call.isCanceled() || "Canceled".equals(e.getMessage())) {
            onCanceled();
        } else {
            deferred.completeExceptionally(e);
        }
    }

    public FileCallback(String url, kotlinx.coroutines.CompletableDeferred<Object> deferred) {
        this.url = url;
        this.deferred = deferred;
    }
}
