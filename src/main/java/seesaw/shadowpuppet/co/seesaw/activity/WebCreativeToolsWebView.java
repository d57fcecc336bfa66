/*
 * Hosts a bundled HTML creative-tools canvas in a WebView and acts as a two-way bridge between the
 * page's JavaScript and native code. configure must run first: it sets WebView options, the page
 * and chrome clients, registers a message handler under the name androidBridge, and then loads the
 * local page. The page sends JSON messages to that handler, which parses each one on the UI thread
 * and dispatches it by action to a WebDrawingCanvasCallback. Replies go back through the
 * respondToAction overloads, which call nativeBridge.respond with the original message id. Other
 * public methods push lifecycle and upload-progress events into the page the same way, and
 * captured media is written to cache files and handed to S3UploadService with the session key
 * stored by configure.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkDetailsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.WebCollectionUploadData;
import seesaw.shadowpuppet.co.seesaw.model.API.WebCreativeToolPayload;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.service.S3UploadService;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Nothing works until configure is called; the constructor only forwards to WebView so the view
 * can be inflated from layout XML.
 */
public class WebCreativeToolsWebView extends WebView {

    /**
     * Name under which the message handler is exposed to the page, so page script reaches it as
     * androidBridge.processDrawingCanvasMessage.
     */
    private static final String ANDROID_BRIDGE = "androidBridge";
    /**
     * Set in configure and passed to every S3UploadService call made from this view; it stays 0
     * until configure runs.
     */
    private int mS3UploadServiceSessionKey;
    /**
     * Kept so onDestroy can cancel the pending link-details request; each fetchLinkDetails
     * overwrites it, so only the latest request can be cancelled.
     */
    private NetworkAdaptor.APICallback<LinkDetailsResponse> mLinkDetailsRequestCallback;

    /**
     * Non-static inner class so its handlers can call this view's respondToAction overloads and
     * getContext; instances are created only in configure.
     */
    public class DrawingCanvasWebViewMessageHandler  {

        /**
         * Every action is delegated to this callback, and its activity supplies the UI thread that
         * messages are processed on.
         */
        WebDrawingCanvasCallback mDrawingCanvasCallback;

        /**
         * The WebView calls this on a background thread, which is why all work is moved onto the
         * activity's UI thread. If the activity is finishing, the message is dropped and no reply
         * is sent for its messageId.
         */
        @JavascriptInterface
        public void processDrawingCanvasMessage(String message) {
            Activity activity = mDrawingCanvasCallback.getWebDrawingActivity();
            if (!activity.isFinishing()) {
                activity.runOnUiThread(() -> {

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.disableHtmlEscaping();
                    Gson gson = gsonBuilder.create();

                    // Each message carries an action, a messageId and a parameters object; which
                    // parameters fields are read depends on the action.
                    WebCreativeToolPayload payload = gson.fromJson(message, WebCreativeToolPayload.class);
                    // Simple actions are acknowledged right away with respondToAction(messageId,
                    // true); actions that open UI, record audio or do network work hand the
                    // messageId on, and the reply is sent later by that path.
                    switch (payload.action) {
                        case "didFinishLoadingCanvas":
                            mDrawingCanvasCallback.didFinishLoadingCanvas();
                            respondToAction(payload.messageId, true);
                            break;
                        case "setCurrentCreativeTool":
                            mDrawingCanvasCallback.setCurrentCreativeTool(payload.parameters.currentCreativeTool);
                            respondToAction(payload.messageId, true);
                            break;
                        case "cancelDraftingDrawingItem":
                            // When shouldSkipGoBackAlert is true the tools close directly;
                            // otherwise a start-over confirmation is shown first. Either way the
                            // message is acknowledged at once.
                            if (payload.parameters.shouldSkipGoBackAlert) {
                                mDrawingCanvasCallback.exitCreativeTools();
                            } else {
                                mDrawingCanvasCallback.showStartOverAlert();
                            }
                            respondToAction(payload.messageId, true);
                            break;
                        case "viewPromptInstructions":
                            mDrawingCanvasCallback.showPromptInstructions();
                            respondToAction(payload.messageId, true);
                            break;
                        case "finishDraftingDrawingItem":
                            mDrawingCanvasCallback.finishDraftingItemWithUploadData(payload.parameters.webCollectionUploadData);
                            respondToAction(payload.messageId, true);
                            break;
                        case "requestInitialCanvasData":
                            try {
                                // The canvas data itself becomes the reply value. If building it
                                // throws JSONException, the error is only printed and no reply is
                                // sent.
                                JSONObject canvasDataMap = mDrawingCanvasCallback.getCanvasDataJson();
                                respondToAction(payload.messageId, canvasDataMap);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "followExternalLink":
                            Uri externalLinkUri = Uri.parse(payload.parameters.externalURL);
                            mDrawingCanvasCallback.followExternalLink(externalLinkUri);
                            respondToAction(payload.messageId, true);
                            break;
                        case "autosavePagesData":
                            // The pages data arrives already parsed, so it is turned back into a
                            // JSON string for storage.
                            String pagesData = gson.toJson(payload.parameters.autoSavePagesData);
                            // Each autosave action fills only its own slots of updateAutoSaveData
                            // and passes null for the rest. For example, autosaveCurrentPageId
                            // sets only the second argument, and the composite-image actions set
                            // their update and delete pairs.
                            mDrawingCanvasCallback.updateAutoSaveData(pagesData, null, null, null, null,null);
                            respondToAction(payload.messageId, true);
                            break;
                        case "autosaveCurrentPageId":
                            mDrawingCanvasCallback.updateAutoSaveData(null, payload.parameters.currentPageId, null, null, null,null);
                            respondToAction(payload.messageId, true);
                            break;
                        case "autosaveCompositeImageURLs":
                            mDrawingCanvasCallback.updateAutoSaveData(null, null, payload.parameters.compositeImageURLsToUpdate, payload.parameters.compositeImageURLsPageIdsToDelete, null, null);
                            respondToAction(payload.messageId, true);
                            break;
                        case "autosaveCompositeImageScaleMappings":
                            mDrawingCanvasCallback.updateAutoSaveData(null, null, null,null, payload.parameters.compositeImageScaleMappingsToUpdate, payload.parameters.compositeImageScaleMappingsToDelete);
                            respondToAction(payload.messageId, true);
                            break;
                        // From here through takeCanvasVideo, no reply is sent inside the
                        // dispatcher; the callback receives the messageId so it can respond when
                        // its work finishes.
                        case "audioRecordingPermissionsRequested":
                            mDrawingCanvasCallback.audioRecordingPermissionRequested(payload.messageId);
                            break;
                        case "startAudioRecordingRequested":
                            mDrawingCanvasCallback.startAudioRecordingRequested(payload.messageId);
                            break;
                        case "stopAudioRecordingRequested":
                            mDrawingCanvasCallback.stopAudioRecordingRequested(payload.messageId, payload.parameters.audioDataUrl);
                            break;
                        case "pauseAudioRecordingRequested":
                            mDrawingCanvasCallback.pauseAudioRecordingRequested(payload.messageId);
                            break;
                        case "resumeAudioRecordingRequested":
                            mDrawingCanvasCallback.resumeAudioRecordingRequested(payload.messageId);
                            break;
                        case "cancelAudioRecordingRequested":
                            mDrawingCanvasCallback.cancelAudioRecordingRequested(payload.messageId);
                            break;
                        case "onDoneButtonPressed":
                            // The outstanding assets list is passed through unchanged for the
                            // callback to handle before it replies.
                            mDrawingCanvasCallback.didPressDoneButton(payload.messageId, payload.parameters.outstandingAssets);
                            break;
                        case "onSaveDraft":
                            mDrawingCanvasCallback.didPressSaveDraftButton(payload.messageId, payload.parameters.outstandingAssets);
                            break;
                        case "onScreenRecordingAdded":
                            handleScreenRecordingAdded(payload);
                            break;
                        case "onCameraPictureAdded":
                            String cameraImageUrl = payload.parameters.imageDataUrl;
                            try {
                                // The camera image data URL is decoded into a cache file. The
                                // asset JSON is sent back before the upload starts, so the page
                                // gets the local asset right away. Any exception, including one
                                // from saving, replies false.
                                String cameraImageFilePath = FileUtils.saveDataUrlToCache(cameraImageUrl);
                                CanvasAsset cameraImageAsset = new CanvasAsset(cameraImageFilePath, false);
                                respondToAction(payload.messageId, cameraImageAsset.toJson());
                                S3UploadService.uploadCanvasAsset(getContext(), cameraImageAsset, mS3UploadServiceSessionKey);
                            } catch (Exception e) {
                                e.printStackTrace();
                                respondToAction(payload.messageId, false);
                            }
                            break;
                        case "onCameraVideoAdded":
                            handleOnVideoAdded(payload, CanvasAsset.VideoOrigin.VIDEO_RECORDING);
                            break;
                        case "errorAlertRequested":
                            // The raw error string, device info and the user agent (which includes
                            // the app suffix added in configure) are collected together. A
                            // JSONException on put is only printed, and whatever was added so far
                            // is still logged.
                            String errorObjectString = payload.parameters.alertErrorObjectJsonString;
                            JSONObject errorInfo = new JSONObject();
                            try {
                                errorInfo.put("errorObject", errorObjectString);
                                errorInfo.put("deviceInfo", Utils.getDebugInfo(mDrawingCanvasCallback.getWebDrawingActivity()));
                                errorInfo.put("webViewUserAgent",WebCreativeToolsWebView.this.getSettings().getUserAgentString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            NetworkAdaptor.logDebugInfo("androidWebViewError", errorInfo.toString());
                            // After logging, the error is also shown as an alert.
                        case "okAlertRequested":
                        case "confirmAlertRequested":
                            // A null alertOptions or a missing type both give false; only the
                            // exact value destructive enables the destructive style.
                            boolean shouldShowDestructiveAction = Objects.equals(payload.parameters.alertOptions == null ? null : payload.parameters.alertOptions.get("type"), "destructive");
                            // An explicit confirmLabel wins; otherwise the localized OK string is
                            // used.
                            String okLabel = payload.parameters.alertOptions != null && payload.parameters.alertOptions.get("confirmLabel") != null ?
                                    payload.parameters.alertOptions.get("confirmLabel") : activity.getString(R.string.ok);
                            // An explicit cancelLabel wins. For a destructive alert without one,
                            // the localized Dismiss label is used, and otherwise the label stays
                            // null. Example: options {type: destructive} with no labels give OK
                            // and Dismiss.
                            String cancelButtonLabel = payload.parameters.alertOptions == null ? null : payload.parameters.alertOptions.get("cancelLabel");
                            if (cancelButtonLabel == null && shouldShowDestructiveAction) {
                                cancelButtonLabel = activity.getString(R.string.dismiss);
                            }
                            mDrawingCanvasCallback.showAlertAction(payload.messageId, payload.parameters.alertTitle, payload.parameters.alertMessage, okLabel, cancelButtonLabel);
                            break;
                        case "fetchLinkDetails":
                            // The reply comes later from the network callback in
                            // sendLinkDetailsRequest.
                            sendLinkDetailsRequest(payload);
                            break;
                        case "requestFileUpload":
                            // The messageId and the current page's video flag are bundled into one
                            // Serializable object that travels with the file picker request.
                            WebDrawingPageLimitsInfo drawingPageLimitsInfo = new WebDrawingPageLimitsInfo(payload.messageId, payload.parameters.currentPageHasVideo);
                            mDrawingCanvasCallback.launchFilePicker(payload.messageId, drawingPageLimitsInfo, payload.parameters.assetTypeFilters);
                            break;
                        case "checkForPlusAccess":
                            // Student sessions are answered immediately with the string
                            // hasAccessToPlus and no promo is shown. Other sessions go through
                            // startPlusPromoActivity, which replies later.
                            if (Session.getInstance().isStudentSession()) {
                                respondToAction(payload.messageId, "hasAccessToPlus");
                            } else {
                                // GENERIC stays in place when plusNuxToShow matches none of the
                                // cases below, for example an unlisted nux name.
                                PlusPromoActivity.DisplayContentType contentType = PlusPromoActivity.DisplayContentType.GENERIC;

                                // this ensures the correct content is displayed in the plus upsell screen
                                // based on what specifically is being offered to users as part of the plus upsell flow.
                                switch (payload.parameters.plusNuxToShow) {
                                    case "addMultipageNux":
                                        contentType = PlusPromoActivity.DisplayContentType.NEW_PAGE;
                                        break;
                                    case "annotateMultipageNux":
                                        contentType = PlusPromoActivity.DisplayContentType.ANNOTATE_ALBUM;
                                        break;
                                    case "DRAFT_ITEM":
                                        contentType = PlusPromoActivity.DisplayContentType.SAVE_AS_DRAFT;
                                        break;
                                }
                                mDrawingCanvasCallback.startPlusPromoActivity(payload.messageId, contentType);
                            }
                            break;
                        case "takeCanvasPhoto":
                            mDrawingCanvasCallback.takeCanvasPhoto(payload.messageId);
                            break;
                        case "takeCanvasVideo":
                            mDrawingCanvasCallback.takeCanvasVideo(payload.messageId);
                            break;
                        case "jsEventError":
                            // JavaScript event errors and React errors go to separate callback
                            // methods, but both are acknowledged at once.
                            mDrawingCanvasCallback.handleJavascriptError(payload.parameters.jsError);
                            respondToAction(payload.messageId, true);
                            break;
                        case "reactError":
                            mDrawingCanvasCallback.handleReactError(payload.parameters.jsError);
                            respondToAction(payload.messageId, true);
                            break;
                        case "logRequested":
                            // The log message, payload and level are forwarded with the messageId;
                            // the reply, if any, comes from the callback.
                            mDrawingCanvasCallback.logRequested(payload.messageId, payload.parameters.logMessage, payload.parameters.logPayload, payload.parameters.logLevel);
                            break;
                        default:
                            // Unknown actions are reported and still acknowledged with true, so
                            // the page's pending request for that id is resolved.
                            mDrawingCanvasCallback.didReceiveUnknownAction(payload.action);
                            respondToAction(payload.messageId, true);
                            break;
                    }
                });
            }
        }

        /**
         * Both the video and thumbnail data URLs are saved to cache files, and a CanvasAsset is
         * built with the given origin. Its JSON is sent back before uploadCanvasAsset starts, and
         * any exception replies false.
         */
        private void handleOnVideoAdded(WebCreativeToolPayload payload, CanvasAsset.VideoOrigin origin) {
            try {
                String videoData = payload.parameters.videoDataUrl;
                String thumbnailData = payload.parameters.thumbnailDataUrl;
                String videoFilePath = FileUtils.saveDataUrlToCache(videoData);
                String videoThumbnailFilePath = FileUtils.saveDataUrlToCache(thumbnailData);
                CanvasAsset videoAsset = new CanvasAsset(videoFilePath, videoThumbnailFilePath, origin, false);
                respondToAction(payload.messageId, videoAsset.toJson());
                S3UploadService.uploadCanvasAsset(getContext(), videoAsset, mS3UploadServiceSessionKey);
            } catch (Exception e) {
                e.printStackTrace();
                respondToAction(payload.messageId, false);
            }
        }

        /**
         * With the enable-canvas-video flag on, screen recordings take the same path as camera
         * video. Otherwise only the video is saved to a file: the thumbnail stays a data URL on
         * canvasThumbnailUrl, and only the file path is uploaded, through startAssetUpload.
         */
        private void handleScreenRecordingAdded(WebCreativeToolPayload payload) {
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-canvas-video")) {
                handleOnVideoAdded(payload, CanvasAsset.VideoOrigin.SCREEN_RECORDING);
            } else {
                String videoJsonString = payload.parameters.videoDataUrl;
                try {
                    String assetFilePath = FileUtils.saveDataUrlToCache(videoJsonString);
                    CanvasAsset canvasAsset = new CanvasAsset(assetFilePath, null, CanvasAsset.VideoOrigin.SCREEN_RECORDING, false);
                    canvasAsset.canvasThumbnailUrl = payload.parameters.thumbnailDataUrl;
                    respondToAction(payload.messageId, canvasAsset.toJson());
                    S3UploadService.startAssetUpload(getContext(), assetFilePath, mS3UploadServiceSessionKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    respondToAction(payload.messageId, false);
                }
            }
        }

        /**
         * Package-private; configure is the only place that creates the handler and supplies its
         * callback.
         */
        DrawingCanvasWebViewMessageHandler(WebDrawingCanvasCallback drawingCanvasCallback) {
            mDrawingCanvasCallback = drawingCanvasCallback;
        }
    }

    /**
     * Immutable Serializable value that carries the requestFileUpload message id and the current
     * page's video flag to the file picker.
     */
    public static class WebDrawingPageLimitsInfo implements Serializable {
        private boolean mCurrentPageHasVideo;
        private String mMessageId;

        public WebDrawingPageLimitsInfo(String messageId, boolean currentPageHasVideo) {
            this.mMessageId = messageId;
            this.mCurrentPageHasVideo = currentPageHasVideo;
        }

        public String getMessageId() { return this.mMessageId; }
        public boolean currentPageHasVideo() { return this.mCurrentPageHasVideo; }
    }

    /**
     * Implemented by the hosting screen. Each method that takes a messageId is one where the
     * dispatcher sends no reply itself, so the implementer must answer via respondToAction.
     * handleWebViewPermissions and showProgressSpinner are driven by the chrome and page clients
     * rather than by messages.
     */
    public interface WebDrawingCanvasCallback {
        void stopAudioRecordingRequested(String messageId, String audioWavData);
        void audioRecordingPermissionRequested(String messageId);
        void startAudioRecordingRequested(String messageId);
        void pauseAudioRecordingRequested(String messageId);
        void resumeAudioRecordingRequested(String messageId);
        void cancelAudioRecordingRequested(String messageId);
        void didReceiveUnknownAction(String action);
        void followExternalLink(Uri externalLinkUri);
        Activity getWebDrawingActivity();
        /**
         * If this throws, the dispatcher prints the error and sends no reply for
         * requestInitialCanvasData.
         */
        JSONObject getCanvasDataJson() throws JSONException;
        void setCurrentCreativeTool(String currentCreativeTool);
        void finishDraftingItemWithUploadData(WebCollectionUploadData uploadData);
        void showStartOverAlert();
        void handleWebViewPermissions(PermissionRequest permission);
        void updateAutoSaveData(String autoSavePages, String autoSaveCurrentPageId,
                                HashMap<String, HashMap<String, String>> compositeImageURLsToUpdate,
                                ArrayList<String> compositeImageURLsPageIdsToDelete,
                                HashMap<String, Object> compositeImageScaleMappingsToUpdate,
                                ArrayList<String> compositeImageScaleMappingsPageIdsToDelete);
        void showAlertAction(String messageId, String alertTitleString, String alertMessageString, String alertAcceptButtonLabelString, String alertDenyButtonLabelString);
        void showPromptInstructions();
        void exitCreativeTools();
        void didFinishLoadingCanvas();
        void didPressSaveDraftButton(String messageId, ArrayList<String> outstandingAssetS3Keys);
        void didPressDoneButton(String messageId, ArrayList<String> outstandingAssetS3Keys);
        void launchFilePicker(String messageId, WebDrawingPageLimitsInfo drawingPageLimitsInfo, ArrayList<String> assetTypeFilters);
        void startPlusPromoActivity(String messageId, PlusPromoActivity.DisplayContentType displayContentType);
        void handleReactError(String jsError);
        void showProgressSpinner(boolean isPresented);
        void takeCanvasPhoto(String messageId);
        void takeCanvasVideo(String messageId);
        void handleJavascriptError(String jsError);
        void logRequested(String messageId, String logMessage, HashMap<String, Object> logPayload, String logLevel);
    }

    /**
     * Settings and clients are applied first. The bridge is registered before loadUrl so that
     * androidBridge exists when the page's scripts run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void configure(WebDrawingCanvasCallback drawingCanvasCallback, int s3UploadServiceSessionKey) {
        mS3UploadServiceSessionKey = s3UploadServiceSessionKey;

        WebSettings webViewSettings = getSettings();

        // Set the webview background color to avoid a white flash.
        // Note: This should match the background color of the web application otherwise there will be a flash of white.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.webview_background_color));

        // Enable the execution of JavaScript.
        webViewSettings.setJavaScriptEnabled(true);

        // Allow pages loaded from file URLs to access content from any origin.
        webViewSettings.setAllowUniversalAccessFromFileURLs(true);

        // Allow access to the bundled asset files.
        webViewSettings.setAllowFileAccess(true);

        // Allow audio and video playback to begin automatically.
        webViewSettings.setMediaPlaybackRequiresUserGesture(false);

        // Append the app name, version and build number to the user agent.
        SeesawApplication application = Session.getInstance().getApplication();
        // Example suffix shape: NAME/VERSION/BUILD, built from the constant plus the app's version
        // name and build number. It is appended after a space to the default user agent.
        String applicationUserAgentAppend = Constants.WEBVIEW_USER_AGENT_NAME + "/" + application.getVersionName() + "/" + application.getBuildNumber();
        String userAgentString = webViewSettings.getUserAgentString() + " " + applicationUserAgentAppend;
        webViewSettings.setUserAgentString(userAgentString);

        // The progress spinner is shown when any page starts loading and hidden when it finishes.
        setWebViewClient(
            new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    drawingCanvasCallback.showProgressSpinner(false);
                    super.onPageFinished(view, url);
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    drawingCanvasCallback.showProgressSpinner(true);
                }
            }
        );

        setWebChromeClient(
            new WebChromeClient() {

                // Only defers to the default behaviour.
                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();
                }

                // Page permission requests, such as media capture, are forwarded unchanged; the
                // callback decides whether to grant or deny them.
                @Override
                public void onPermissionRequest(PermissionRequest permission) {
                    drawingCanvasCallback.handleWebViewPermissions(permission);
                }

                // Fullscreen custom views are declined at once by reporting them hidden, so
                // content stays inside this view.
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    callback.onCustomViewHidden();
                }
            });

        addJavascriptInterface(new DrawingCanvasWebViewMessageHandler(drawingCanvasCallback), ANDROID_BRIDGE);
        // The page is served from the app's assets, which is why file access and universal access
        // from file URLs are enabled above.
        loadUrl("file:///android_asset/android_creative_tools.html");
        requestFocusFromTouch();
    }


    /**
     * Back presses are forwarded to the page; this view does nothing else with them.
     */
    public void onBackPressed() {
        evaluateJavascript("nativeBridge.onBackPressed();", null);
    }

    /**
     * Cancelling the pending link-details request keeps its success or failure from calling back
     * into this view after destroy. The field is then cleared so a second call is a no-op.
     */
    public void onDestroy() {
        if (mLinkDetailsRequestCallback != null) {
            mLinkDetailsRequestCallback.cancel();
            mLinkDetailsRequestCallback = null;
        }
    }

    public void onHideAssetsUploadProgress() {
        evaluateJavascript("nativeBridge.onHideAssetUploadsProgress();", null);
    }

    /**
     * The JSON object's text is inlined as a JavaScript object literal; a null argument becomes
     * the literal null.
     */
    public void onPlusStatusUpdated(JSONObject jsonData) {
        evaluateJavascript("nativeBridge.onPlusStatusUpdated(" + jsonData + ");", null);
    }

    /**
     * The float is concatenated directly, so 0.5f produces
     * nativeBridge.onShowAssetUploadsProgress(0.5).
     */
    public void onShowAssetsUploadProgress(float progress) {
        evaluateJavascript("nativeBridge.onShowAssetUploadsProgress(" + progress + ");", null);
    }

    public void onUpdateAssetsUploadProgress(float progress) {
        evaluateJavascript("nativeBridge.onUpdateAssetUploadsProgress(" + progress + ");", null);
    }

    public void onWillEnterBackground() {
        evaluateJavascript("nativeBridge.onWillEnterBackground();", null);
    }

    /**
     * JSONObject.quote turns the id into a JavaScript string literal with quotes and backslashes
     * escaped. For example, id abc with true gives nativeBridge.respond("abc", true).
     */
    public void respondToAction(String messageId, boolean success) {
        evaluateJavascript("nativeBridge.respond(" + JSONObject.quote(messageId) + ", " + success + ");", null);
    }

    /**
     * The page receives the object {"type":"error","code":errorCode} as the reply value.
     */
    public void respondToActionWithError(String messageId, String errorCode) {
        HashMap<String, String> errorPayload = new HashMap<>();
        errorPayload.put("type", "error");
        errorPayload.put("code", errorCode);
        respondToAction(messageId, errorPayload);
    }

    /**
     * The callback is stored before the request starts so onDestroy can cancel it. On failure, or
     * on any exception while handling success, the page gets false.
     */
    public void sendLinkDetailsRequest(WebCreativeToolPayload payload) {
        mLinkDetailsRequestCallback = new NetworkAdaptor.APICallback<LinkDetailsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error e) {
                respondToAction(payload.messageId, false);
            }

            @Override
            public void success(LinkDetailsResponse response) {
                try {
                    // The preview image data URL is saved to a cache file and its upload starts
                    // before the reply is built.
                    String encodedImageFilePath = FileUtils.saveDataUrlToCache(response.getEncodedImageWithMimeType());
                    S3UploadService.startAssetUpload(getContext(), encodedImageFilePath, mS3UploadServiceSessionKey);

                    JSONObject responseObject = response.convertToJson();
                    responseObject.put("encoded_image", "file://" + encodedImageFilePath);
                    respondToAction(payload.messageId, responseObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    respondToAction(payload.messageId, false);
                }
            }
        };

        NetworkAdaptor.getLinkDetails(payload.parameters.linkURL, mLinkDetailsRequestCallback);
    }
    /**
     * The string is quoted, so the page receives a JavaScript string; checkForPlusAccess uses this
     * for hasAccessToPlus.
     */
    public void respondToAction(String messageId, String string) {
        evaluateJavascript("nativeBridge.respond(" + JSONObject.quote(messageId) + ", " + JSONObject.quote(string) + ");", null);
    }

    public void respondToAction(String messageId, HashMap<String, String> map) {
        // The map is converted to a JSON object and sent through the JSONObject overload;
        // respondToActionWithError relies on this.
        JSONObject jsonObject = new JSONObject(map);
        respondToAction(messageId, jsonObject);
    }

    public void respondToAction(String messageId, JSONObject object) {
        // The object's JSON text is inlined as a literal; a null object becomes null in the call.
        evaluateJavascript("nativeBridge.respond(" + JSONObject.quote(messageId) + ", " + object + ");", null);
    }

    public void respondToAction(String messageId, JSONArray array) {
        // Same as the object form, but the JSON array text is inlined.
        evaluateJavascript("nativeBridge.respond(" + JSONObject.quote(messageId) + ", " + array + ");", null);
    }

    /**
     * Used for XML inflation; all setup is left to configure.
     */
    public WebCreativeToolsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
