/*
 * Routes JSON messages from a WebView page to the hosting activity, which must be both an Activity
 * and a WebBridgeCallback. It parses the same PromptLibraryBridgePayload as PromptLibraryWebBridge
 * but recognizes only four actions, each sent to a related-prompt callback on the UI thread.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryBridgePayload;

public class RelatedPromptWebBridge<A extends Activity & RelatedPromptWebBridge.WebBridgeCallback>
        implements JavascriptInterface {

    public interface WebBridgeCallback {
        void didTapViewRelatedPromptDetails(PromptLibraryBridgePayload payload);
        void didTapRelatedPromptBookmark(PromptLibraryBridgePayload payload);
        void didTapShowCollectionPickerForRelatedPrompt(PromptLibraryBridgePayload payload);
        void didTapPublicProfileLinkFromRelatedPrompt(PromptLibraryBridgePayload payload);
        void didReceiveUnknownAction(String action);
    }

    private A mActivity;
    private PromptLibraryBridgePayload mPayload;

    public RelatedPromptWebBridge(A activity) {
        mActivity = activity;
    }

    /**
     * WebView calls this on a background thread, so dispatch is posted with runOnUiThread. Invalid
     * JSON throws from Gson before that, and a missing action throws in the switch.
     */
    @JavascriptInterface
    public void processPromptLibraryMessage(String message) {
        final PromptLibraryBridgePayload payload = mPayload =
                new Gson().fromJson(message, PromptLibraryBridgePayload.class);

        mActivity.runOnUiThread(() -> {
            switch (payload.action) {
                case "viewPromptDetails":
                    mActivity.didTapViewRelatedPromptDetails(payload);
                    break;
                case "bookmarkPrompt":
                    mActivity.didTapRelatedPromptBookmark(payload);
                    break;
                case "showCollectionPickerForPrompt":
                    mActivity.didTapShowCollectionPickerForRelatedPrompt(payload);
                    break;
                // goToPublicProfile is the only action name here that PromptLibraryWebBridge does
                // not also use; the shared names reach different callbacks depending on which
                // bridge the page calls.
                case "goToPublicProfile":
                    mActivity.didTapPublicProfileLinkFromRelatedPrompt(payload);
                    break;
                default:
                    mActivity.didReceiveUnknownAction(payload.action);
                    break;
            }
        });
    }

    @Override
    @JavascriptInterface
    public Class<? extends Annotation> annotationType() {
        return null;
    }

}
