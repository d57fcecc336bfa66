package seesaw.shadowpuppet.co.seesaw.common.presenter;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Base for presenters that call the backend. It keeps the callbacks of the requests it sends, so a
 * request can be cancelled on its own, all of them at once, or when the view goes away; a cancelled
 * callback hears nothing more.
 */
public abstract class NetworkPresenterImpl {

    private final List<NetworkAdaptor.APICallback> mCallbacks = new ArrayList<>();

    protected void cancelRequest(NetworkAdaptor.APICallback callback) {
        if (callback != null) {
            callback.cancel();
            mCallbacks.remove(callback);
        }
    }

    protected void setNetworkAdapterCallback(NetworkAdaptor.APICallback callback) {
        mCallbacks.add(callback);
    }

    protected void cancelAllRequests() {
        for (NetworkAdaptor.APICallback callback : mCallbacks) {
            callback.cancel();
        }
        mCallbacks.clear();
    }

    /**
     * Call from the view's own onDestroy: no reply reaches a view that is gone.
     */
    public void onDestroy() {
        cancelAllRequests();
    }

    /**
     * The view the replies go to; subclasses narrow the type.
     */
    protected abstract Object getCallback();
}
