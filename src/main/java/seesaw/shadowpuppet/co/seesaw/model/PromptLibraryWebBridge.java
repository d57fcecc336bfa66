/*
 * Receives JSON messages posted by a WebView page through a JavaScript interface and routes each
 * one to a callback on the hosting activity. The bound type A must be both an Activity and a
 * WebBridgeCallback, so the one reference both posts work to the UI thread and handles the action.
 * Each message is parsed with Gson into a PromptLibraryBridgePayload whose action string picks the
 * callback. Actions that match no case go to didReceiveUnknownAction.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryBridgePayload;

public class PromptLibraryWebBridge<A extends Activity & PromptLibraryWebBridge.WebBridgeCallback>
        implements JavascriptInterface {

    /**
     * Implemented by the hosting activity. Each method is called on the UI thread with the parsed
     * payload, except didReceiveUnknownAction, which gets only the unmatched action string.
     */
    public interface WebBridgeCallback {
        void didTapViewPromptDetails(PromptLibraryBridgePayload payload);
        void didTapCreateNewPrompt(PromptLibraryBridgePayload payload);
        void didTapBookmark(PromptLibraryBridgePayload payload);
        void didTapShowCollectionPicker(PromptLibraryBridgePayload payload);
        void didTapViewCollectionMenu(PromptLibraryBridgePayload payload);
        void didTapCreateNewCollection(PromptLibraryBridgePayload payload);
        void didTapMyProfileMenu(PromptLibraryBridgePayload payload);
        void didTapViewSubjectDropdown(PromptLibraryBridgePayload payload);
        void didTapViewGradeLevelDropdown(PromptLibraryBridgePayload payload);
        void didTapViewSchoolOrDistrictDropdown(PromptLibraryBridgePayload payload);
        void didTapBrowseSeesawLibraryPromo(PromptLibraryBridgePayload payload);
        void didTapOtherUserPublicProfileMenu(PromptLibraryBridgePayload payload);
        void didTapSharePrompt(PromptLibraryBridgePayload payload);
        void didReceiveUnknownAction(String action);
    }

    private A mActivity;
    private PromptLibraryBridgePayload mPayload;

    public PromptLibraryWebBridge(A activity) {
        mActivity = activity;
    }

    /**
     * WebView calls JavaScript-interface methods on a background thread, not the UI thread, hence
     * the runOnUiThread hop before any callback. Malformed JSON makes Gson throw here, on that
     * background thread.
     */
    @JavascriptInterface
    public void processPromptLibraryMessage(String message) {
        final PromptLibraryBridgePayload payload = mPayload =
                new Gson().fromJson(message, PromptLibraryBridgePayload.class);

        mActivity.runOnUiThread(() -> {
            // Action names must match exactly and are case-sensitive. A payload with no action
            // makes this switch throw NullPointerException instead of reaching the default branch.
            switch (payload.action) {
                case "viewPromptDetails":
                    mActivity.didTapViewPromptDetails(payload);
                    break;
                case "createNewPrompt":
                    mActivity.didTapCreateNewPrompt(payload);
                    break;
                case "bookmarkPrompt":
                    mActivity.didTapBookmark(payload);
                    break;
                case "showCollectionPickerForPrompt":
                    mActivity.didTapShowCollectionPicker(payload);
                    break;
                case "viewCollectionMenu":
                    mActivity.didTapViewCollectionMenu(payload);
                    break;
                case "createNewCollection":
                    mActivity.didTapCreateNewCollection(payload);
                    break;
                // Some action names differ from their callbacks: viewPublicProfileMenu goes to
                // didTapMyProfileMenu, and goToTab goes to didTapBrowseSeesawLibraryPromo.
                case "viewPublicProfileMenu":
                    mActivity.didTapMyProfileMenu(payload);
                    break;
                case "viewSubjectDropdown":
                    mActivity.didTapViewSubjectDropdown(payload);
                    break;
                case "viewGradeLevelDropdown":
                    mActivity.didTapViewGradeLevelDropdown(payload);
                    break;
                case "viewSchoolOrDistrictDropdown":
                    mActivity.didTapViewSchoolOrDistrictDropdown(payload);
                    break;
                case "goToTab":
                    mActivity.didTapBrowseSeesawLibraryPromo(payload);
                    break;
                case "viewOtherUserPublicProfileMenu":
                    mActivity.didTapOtherUserPublicProfileMenu(payload);
                    break;
                case "sharePrompt":
                    mActivity.didTapSharePrompt(payload);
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
