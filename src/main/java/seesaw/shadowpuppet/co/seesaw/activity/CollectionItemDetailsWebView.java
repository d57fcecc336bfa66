/*
 * Hosts a bundled HTML page that shows a collection item's pages, and exchanges JSON messages with
 * it through a JavaScript bridge. configure must be called after construction: it sets up the
 * WebView, registers a message handler as "androidBridge", and loads the asset page. The page
 * sends messages to processMobile1upMessage, which parses them on the main thread, dispatches each
 * action to the host's callback, and answers by calling nativeBridge.respond in the page with the
 * same message id. onWillEnterBackground is the one call that starts from the native side.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class CollectionItemDetailsWebView extends WebView {

    private static final String ANDROID_BRIDGE = "androidBridge";
    private CollectionItemDetailsWebViewCallback mCallback;
    /**
     * Page index passed to the page in the requestOneUpData reply; 0 unless configure supplies
     * another.
     */
    private int mInitialPageIndex = 0;

    public CollectionItemDetailsWebView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void configure(CollectionItemDetailsWebViewCallback callback, int initialPageIndex) {
        mCallback = callback;
        mInitialPageIndex = initialPageIndex;

        WebSettings webSettings = getSettings();

        // Apply the webview background color from resources
        int colorWithAlpha = ContextCompat.getColor(getContext(), R.color.webview_background_color);
        setBackgroundColor(colorWithAlpha);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        SeesawApplication app = Session.getInstance().getApplication();
        // Appends "<name>/<versionName>/<buildNumber>" after the default user agent, separated by
        // a space, so the page's requests identify this client build.
        String clientInfoSuffix = Constants.WEBVIEW_USER_AGENT_NAME + "/" + app.getVersionName() + "/" + app.getBuildNumber();
        String fullUA = webSettings.getUserAgentString() + " " + clientInfoSuffix;
        webSettings.setUserAgentString(fullUA);

        setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Reporting the custom view as hidden at once refuses full-screen custom views, so
                // media stays inline in the page.
                callback.onCustomViewHidden();
            }

            @Override public void onHideCustomView() {
                super.onHideCustomView();
            }
        });

        // The handler captures the callback passed to this call; calling configure again registers
        // a new handler under the same name.
        addJavascriptInterface(new CollectionItemDetailsWebViewMessageHandler(mCallback), ANDROID_BRIDGE);

        loadUrl("file:///android_asset/android_1up.html");

        // Don't display the menu if we long press on the webview
        setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                return true;
            }
        });

        // Gives the view focus so the page can receive touch-driven input.
        requestFocusFromTouch();
    }

    /**
     * Only has an effect once the page has loaded and defined nativeBridge.
     */
    public void onWillEnterBackground() {
        evaluateJavascript("nativeBridge.onWillEnterBackground();", null);
    }

    private class CollectionItemDetailsWebViewMessageHandler {
        private CollectionItemDetailsWebViewCallback mWebViewCallback;
        private Handler mUIHandler;

        public CollectionItemDetailsWebViewMessageHandler(CollectionItemDetailsWebViewCallback callback) {
            mWebViewCallback = callback;
            // JavascriptInterface methods run on a WebView background thread, while
            // evaluateJavascript and the host callbacks belong on the main thread, so every
            // message is posted here.
            mUIHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Builds {"item": {"num_pages", "pages"}, "initialPageIndex", "featureFlags"}.
         * collectionPages must serialize to a JSON object, or the JSONObject constructor throws
         * and the caller sends no reply.
         */
        private JSONObject getOneUpData(Item itemData) throws JSONException {
            HashMap<String, Object> itemMap = new HashMap<>();
            itemMap.put("num_pages", itemData.numCollectionPages);
            String pages = new Gson().toJson(itemData.collectionPages);
            JSONObject jsonObject = new JSONObject(pages);
            itemMap.put("pages", jsonObject);

            // build into data packet
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("item", new JSONObject(itemMap));
            dataMap.put("initialPageIndex", mInitialPageIndex);

            dataMap.put("featureFlags", new JSONObject(FeatureFlagManager.getInstance().getRawFeatureFlags()));

            return new JSONObject(dataMap);
        }

        private void respondToAction(String messageID, JSONObject data) {
            // The JSONObject's string form is inserted as a literal argument; for message id m1
            // the script is nativeBridge.respond("m1", {...});.
            evaluateJavascript("nativeBridge.respond(\"" + messageID + "\", " + data + ");", null);
        }

        private void respondToAction(String messageID, Boolean result) {
            // A Boolean prints as true or false, giving for example nativeBridge.respond("m1",
            // true);.
            evaluateJavascript("nativeBridge.respond(\"" + messageID + "\", " + result + ");", null);
        }

        @JavascriptInterface
        public void processMobile1upMessage(String message) {
            mUIHandler.post(() -> {
                GsonBuilder helper = new GsonBuilder();
                helper.disableHtmlEscaping();
                // HTML escaping is disabled so characters such as < and = in the message keep
                // their literal form.
                CollectionItemDetailsPayload payload = helper.create().fromJson(message, CollectionItemDetailsPayload.class);

                switch (payload.action) {
                    case "requestOneUpData":
                        try {
                            // The item is fetched from the host at request time, so the page
                            // always gets the host's current data.
                            respondToAction(payload.messageId, getOneUpData(mWebViewCallback.retrieveItemData()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "didFinishLoading":
                        mWebViewCallback.didFinishLoading();
                        respondToAction(payload.messageId, true);
                        break;
                    case "handleDoubleTap":
                        // willZoom is a primitive, so it reads false when the message omits it.
                        mWebViewCallback.handleDoubleTap(payload.parameters.willZoom);
                        respondToAction(payload.messageId, true);
                        break;
                    case "handleOnPress":
                        mWebViewCallback.handleOnPress();
                        respondToAction(payload.messageId, true);
                        break;
                    case "didPage":
                        // pageIndex is a boxed Integer and is unboxed into the int parameter of
                        // handleDidPage.
                        mWebViewCallback.handleDidPage(payload.parameters.pageIndex);
                        respondToAction(payload.messageId, true);
                        break;                    case "didPlayVideo":
                        mWebViewCallback.handleDidPlayVideo();
                        respondToAction(payload.messageId, true);
                        break;
                    case "didStopVideo":
                        mWebViewCallback.handleDidStopVideo();
                        respondToAction(payload.messageId, true);
                        break;
                    case "followExternalLink":
                        // The link is parsed into a Uri here; opening it is left to the host.
                        Uri externalUri = Uri.parse(payload.parameters.externalUrl);
                        mWebViewCallback.followExternalLink(externalUri);
                        respondToAction(payload.messageId, true);
                        break;
                    case "logRequested":
                        // Unlike the other cases, this one replies before forwarding to the
                        // callback.
                        respondToAction(payload.messageId, true);
                        mWebViewCallback.logRequested(payload.parameters.logMessage, payload.parameters.logPayload, payload.parameters.logLevel);
                        break;
                    case "errorAlertRequested":
                        mWebViewCallback.handleErrorAlert(payload.parameters.errorAlertType, payload.parameters.errorAlertTitle, payload.parameters.errorAlertMessage);
                        respondToAction(payload.messageId, true);
                        break;
                    case "reactError":
                        mWebViewCallback.handleJavascriptError("Android1UpReactError", payload.parameters.jsError);
                        respondToAction(payload.messageId, true);
                        break;
                    case "jsEventError":
                        mWebViewCallback.handleJavascriptError("Android1UpJSEventError", payload.parameters.jsError);
                        respondToAction(payload.messageId, true);
                        break;
                    default:
                        // Unrecognised actions are reported to the host and still answered with
                        // true.
                        mWebViewCallback.didReceiveUnknownAction(payload.action);
                        respondToAction(payload.messageId, true);
                        break;
                }
            });
        }
    }

    /**
     * Gson target for each incoming message; messageId pairs the reply with the request.
     */
    private class CollectionItemDetailsPayload implements Serializable {
        @SerializedName("messageId") public String messageId;
        @SerializedName("action") public String action;
        @SerializedName("parameters") public CollectionItemDetailsPayloadParameters parameters;
    }

    /**
     * Union of the fields every action may carry; each action reads only its own, and absent
     * fields keep Java defaults.
     */
    private class CollectionItemDetailsPayloadParameters implements Serializable {
        @SerializedName("willZoom") public boolean willZoom;
        @SerializedName("pageIndex") public Integer pageIndex;
        @SerializedName("externalUrl") public String externalUrl;
        @SerializedName("logMessage") public String logMessage;
        @SerializedName("logPayload") public HashMap<String, Object> logPayload;
        @SerializedName("logLevel") public String logLevel;
        /**
         * The error-alert fields map from the JSON keys errorType, errorTitle and errorMessage.
         */
        @SerializedName("errorType") public String errorAlertType;
        @SerializedName("errorTitle") public String errorAlertTitle;
        @SerializedName("errorMessage") public String errorAlertMessage;
        @SerializedName("jsError") public String jsError;
    }


    /**
     * Implemented by the screen hosting the view; the message handler calls every method on the
     * main thread.
     */
    public interface CollectionItemDetailsWebViewCallback {
        Item retrieveItemData();
        void didFinishLoading();
        void handleDoubleTap(boolean willZoom);
        void handleOnPress();
        void handleDidPage(int currentPage);
        void handleDidPlayVideo();
        void handleDidStopVideo();
        void followExternalLink(Uri uri);
        void logRequested(String message, HashMap<String, Object> payload, String logLevel);
        void didReceiveUnknownAction(String actionName);
        void handleErrorAlert(String type, String title, String message);
        void handleJavascriptError(String type, String error);
    }
}
