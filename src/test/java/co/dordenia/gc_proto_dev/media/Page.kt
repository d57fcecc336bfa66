package co.dordenia.gc_proto_dev.media

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.SeesawWebview
import co.dordenia.gc_proto_dev.handlers.JavascriptHandler
import com.google.gson.Gson
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** A WebView that keeps every script it was asked to run, replies and broadcasts alike. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        scripts += script!!
        super.evaluateJavascript(script, callback)
    }
}

/** The page in MainActivity's WebView: posts on the bridge objects and reads the replies. */
class Page(vararg granted: String) {
    init {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.binding.e as SeesawWebview
    val scripts: List<String> get() = Shadow.extract<RecordingWebView>(webView).scripts
    private var messages = 0

    /** window.androidBridge_<namespace>.postMessage({action, parameters, messageId}); the message id. */
    fun post(namespace: String, action: String, parameters: Map<String, Any> = mapOf()): String {
        val id = "m${++messages}"
        val bridge = shadowOf(webView).getJavascriptInterface("androidBridge_$namespace") as JavascriptHandler
        bridge.postMessage(Gson().toJson(mapOf("action" to action, "parameters" to parameters, "messageId" to id)))
        idle()
        return id
    }

    /** The value the page got for the message, waiting up to 10 s for work on other threads. */
    fun reply(id: String): String {
        val prefix = "window.nativeBridgeMessageHandler.respond(${JSONObject.quote(id)}, "
        repeat(200) {
            idle()
            scripts.firstOrNull { it.startsWith(prefix) }?.let { return it.substring(prefix.length).removeSuffix(");") }
            Thread.sleep(50)
        }
        throw AssertionError("no reply to $id")
    }

    fun errorCode(id: String): String = JSONObject(reply(id)).getString("errorCode")

    /** The Intent MainActivity started for a result and waits on. */
    fun started(): Intent = shadowOf(activity).peekNextStartedActivityForResult().intent

    /** Answers that activity as the app it started would. */
    fun answer(resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
