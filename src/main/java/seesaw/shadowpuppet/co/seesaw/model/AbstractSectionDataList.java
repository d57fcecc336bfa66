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
     * Asks for the page after lastKey (null for the first page). Subclasses hand each reply to
     * notifyResponse and then to callback.
     */
    public abstract void loadPage(String lastKey, NetworkAdaptor.APICallback<R> callback);

    /**
     * For subclasses to call with each reply they receive.
     */
    protected void notifyResponse(R response) {
        if (mSectionDataResponseCallback != null) {
            mSectionDataResponseCallback.didReceiveResponse(response);
        }
    }
}
