package seesaw.shadowpuppet.co.seesaw.model;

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
     * For subclasses to call with each reply they receive.
     */
    protected void notifyResponse(R response) {
        if (mSectionDataResponseCallback != null) {
            mSectionDataResponseCallback.didReceiveResponse(response);
        }
    }
}
