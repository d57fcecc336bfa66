package seesaw.shadowpuppet.co.seesaw.model;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Loads a sectioned list page by page; whoever shows it can hear each reply as it arrives.
 */
public abstract class AbstractSectionDataList<R> {

    public interface SectionDataResponseCallback<R> {
        void didReceiveResponse(R response);
    }

    private SectionDataResponseCallback<R> mSectionDataResponseCallback;

    public void setSectionDataResponseCallback(SectionDataResponseCallback<R> callback) {
        mSectionDataResponseCallback = callback;
    }

    /**
     * Asks the backend for the page after lastKey (the first page when null). Subclasses hand each
     * reply to notifyResponse as well as to the callback.
     */
    public abstract void fetch(String lastKey, NetworkAdaptor.APICallback<R> callback);

    /**
     * Wraps fetch's callback so each reply goes to notifyResponse first; a cancelled callback hears
     * nothing.
     */
    protected NetworkAdaptor.APICallback<R> notifying(final NetworkAdaptor.APICallback<R> callback) {
        return new NetworkAdaptor.APICallback<R>() {
            @Override
            public void success(R response) {
                if (!callback.isCancelled()) {
                    notifyResponse(response);
                    callback.success(response);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                if (!callback.isCancelled()) {
                    callback.failure(error);
                }
            }
        };
    }

    /**
     * For subclasses to call with each reply they receive.
     */
    protected void notifyResponse(R response) {
        if (mSectionDataResponseCallback != null) {
            mSectionDataResponseCallback.didReceiveResponse(response);
        }
    }
}
