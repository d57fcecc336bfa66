/*
 * Loads messaging.html into a WebView and registers a JavaScript bridge object under a name
 * derived from the push-notification namespace. The page posts JSON requests to the bridge.
 * resolveAction answers each one with an error for an unknown action, or with the pending entry
 * payload for handleNativeEntry. The reply is sent back by evaluating JavaScript on the UI thread.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.messaging.handlers.PushNotificationJavascriptAction;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.PushNotificationNamespace;

/**
 * The messaging screen: a web page (messaging.html in the assets) that asks through the push
 * notification bridge how it was opened, by a messaging link (DEEP_LINK_PAYLOAD_KEY) or by a
 * messaging push (PUSH_NOTIFICATION_PAYLOAD_KEY, the push's data).
 */
public class MessagingWebViewActivity extends Activity {

    public static final String DEEP_LINK_PAYLOAD_KEY = "DEEP_LINK_PAYLOAD_KEY";
    public static final String PUSH_NOTIFICATION_PAYLOAD_KEY = "PUSH_NOTIFICATION_PAYLOAD_KEY";
    public static final String PAGE_URL = "file:///android_asset/messaging.html";

    private final PushNotificationNamespace mNamespace = new PushNotificationNamespace();
    private WebView mWebView;
    private String mDeepLinkPayload;
    /**
     * The push's data map, read from the intent in onCreate and cleared once it has been handed to
     * the page.
     */
    private Map<String, String> mPushPayload;

    /**
     * The page posts {messageId, action} as JSON and is answered through
     * window.nativeBridgeMessageHandler.respond(messageId, result).
     */
    public class PushNotificationBridge {

        /**
         * WebView calls this on a background thread, so the page is answered through
         * runOnUiThread.
         */
        @JavascriptInterface
        public void postMessage(String payload) {
            final String messageId;
            final JSONObject result;
            try {
                JSONObject message = new JSONObject(payload);
                messageId = message.getString("messageId");
                // If action is missing, optString returns an empty string, which fails the
                // namespace check below and gets the unknownAction error.
                result = resolveAction(message.optString("action"));
            } catch (JSONException e) {
                // Unparseable JSON or a missing messageId gets no response at all, since there is
                // no id to answer.
                return;
            }
            runOnUiThread(() -> mWebView.evaluateJavascript("window.nativeBridgeMessageHandler.respond("
                    + JSONObject.quote(messageId) + ", " + result + ");", null));
        }
    }

    /**
     * Synchronized because bridge calls arrive off the UI thread; reading and clearing a payload
     * happen together, so two concurrent handleNativeEntry calls cannot both receive the same
     * push.
     */
    private synchronized JSONObject resolveAction(String action) throws JSONException {
        JSONObject result = new JSONObject();
        if (!Arrays.asList(mNamespace.getActions()).contains(action)) {
            result.put("kind", "error");
            result.put("errorCode", "unknownAction");
            result.put("namespace", mNamespace.getName());
            return result;
        }

        // The entry is handed over once, a push before a link, so a reload doesn't repeat it.
        if (PushNotificationJavascriptAction.valueOf(action) == PushNotificationJavascriptAction.handleNativeEntry) {
            if (mPushPayload != null) {
                result.put("pushNotification", new JSONObject(mPushPayload));
                mPushPayload = null;
            } else if (mDeepLinkPayload != null) {
                result.put("deepLink", mDeepLinkPayload);
                mDeepLinkPayload = null;
            }
        }
        // After both payloads are consumed, handleNativeEntry returns an empty JSON object.
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeepLinkPayload = getIntent().getStringExtra(DEEP_LINK_PAYLOAD_KEY);
        // The extra must be a serialized Map; any other type throws ClassCastException here.
        mPushPayload = (Map<String, String>) getIntent().getSerializableExtra(PUSH_NOTIFICATION_PAYLOAD_KEY);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new PushNotificationBridge(), "androidBridge_" + mNamespace.getName());
        setContentView(mWebView);
        mWebView.loadUrl(PAGE_URL);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity is torn down.
        mWebView.destroy();
        super.onDestroy();
    }
}
