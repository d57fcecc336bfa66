/*
 * Robolectric tests that drive the web view's JavaScript bridge the way the page does. Each post
 * finds the interface registered for a namespace, sends it a JSON message, runs the main looper so
 * queued work finishes, and returns the last script evaluated on the web view. Replies are
 * compared with the respond call for the fixed id m1, or searched for an errorCode and namespace.
 */
package co.dordenia.gc_proto_dev

import android.os.Looper
import co.dordenia.gc_proto_dev.handlers.JavascriptHandler
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog

/** The page's calls on window.androidBridge_<namespace>, answered through respond(...). */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * setup() takes the activity through create, start and resume, so the web view and its
     * interfaces exist before any test posts.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.binding.e as SeesawWebview

    /**
     * parameters defaults to an empty map, which is how the tests send a request that lacks
     * required fields.
     */
    private fun post(namespace: String, action: String, parameters: Map<String, Any> = emptyMap()): String {
        // Idling before sending lets pending main-thread work finish; idling after runs what the
        // handler posted, such as the evaluateJavascript call that carries the reply.
        shadowOf(Looper.getMainLooper()).idle()
        val bridge = shadowOf(webView).getJavascriptInterface("androidBridge_$namespace") as JavascriptHandler
        // Every message uses messageId m1, which is why reply can write it in directly.
        bridge.postMessage(Gson().toJson(mapOf("action" to action, "parameters" to parameters, "messageId" to "m1")))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * answer is inserted as is, so callers pass JSON text: "undefined" as a string for actions
     * with no result, an object for data.
     */
    private fun reply(answer: String) = "window.nativeBridgeMessageHandler.respond(\"m1\", $answer);"

    @Test
    fun initializerListsTheBridgeTakesFlagsAndTranslationsAndReloads() {
        val handlers = post("initializer", "fetchSupportedHandlers")
        assertTrue(handlers, handlers.contains("\"localStorage\":[\"getItem\",\"setItem\",\"removeItem\",\"clear\",\"unknown\"]"))
        assertTrue(handlers, handlers.contains("\"initializer\":[\"fetchSupportedHandlers\""))

        // The flags stored here come back as the same object from debug getFeatureFlags.
        assertEquals(reply("\"undefined\""), post("initializer", "finishedLoadingFeatureFlags", mapOf("featureFlags" to mapOf("newHome" to true))))
        assertEquals(reply("{\"newHome\":true}"), post("debug", "getFeatureFlags"))

        // Once translations are loaded, the failedToRender dialog's OK button uses the translated
        // text, and pressing it finishes the activity.
        post("initializer", "finishedLoadingTranslations", mapOf("translations" to mapOf("ok" to "Okay")))
        assertEquals(reply("\"undefined\""), post("initializer", "failedToRender", mapOf("error" to "boom")))
        val ok = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Okay", ok.text)
        ok.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        assertEquals(reply("\"undefined\""), post("initializer", "reloadWebview"))
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun initializerGivesTheAppConfig() {
        val config = post("initializer", "getAppConfig")
        assertTrue(config, config.contains("\"bundleId\":\"co.dordenia.gc_proto_dev\""))
        assertTrue(config, config.contains("\"mcamApiEndpoint\":\"http:\\/\\/127.0.0.1:7999\""))
        assertTrue(config, config.contains("\"isFamilyApp\":false"))
    }

    @Test
    fun localStorageKeepsItemsAndClearsANamespace() {
        assertEquals(reply("\"undefined\""), post("localStorage", "setItem", mapOf("key" to "ns.a", "value" to "say \"hi\"")))
        post("localStorage", "setItem", mapOf("key" to "other", "value" to "1"))
        // The stored value contains quotes; it is escaped once as JSON and again inside the
        // script, so in this Kotlin literal each quote appears as three backslashes and a quote.
        assertEquals(reply("\"say \\\\\\\"hi\\\\\\\"\""), post("localStorage", "getItem", mapOf("key" to "ns.a")))
        // Only keys starting with the prefix are removed: ns.a reads back null, while other
        // survives until removeItem.
        post("localStorage", "clear", mapOf("namespacePrefix" to "ns."))
        assertEquals(reply("\"null\""), post("localStorage", "getItem", mapOf("key" to "ns.a")))
        post("localStorage", "removeItem", mapOf("key" to "other"))
        assertEquals(reply("\"null\""), post("localStorage", "getItem", mapOf("key" to "other")))

        // setItem without a value is refused as malformedRequest, naming the namespace.
        val error = post("localStorage", "setItem", mapOf("key" to "k"))
        assertTrue(error, error.contains("\"errorCode\":\"malformedRequest\"") && error.contains("\"namespace\":\"localStorage\""))
    }

    @Test
    fun pushGivesNoPayloadAndNoTokenWithoutPlayServices() {
        assertEquals(reply("{}"), post("push", "handleNativeEntry"))
        // With no Play Services in the test environment, a well-formed request fails with
        // noPlayServices; one without personId fails as malformedRequest instead.
        val noPlay = post("push", "checkPushToken", mapOf("personId" to "p1"))
        assertTrue(noPlay, noPlay.contains("\"errorCode\":\"noPlayServices\"") && noPlay.contains("\"namespace\":\"push\""))
        assertTrue(post("push", "checkPushToken").contains("\"errorCode\":\"malformedRequest\""))
    }

    @Test
    fun debugSwitchesTheApiHostAndKeepsDeviceLogs() {
        // The host is first moved elsewhere so the assertion shows what setApiHost did: localhost
        // maps to the local frontend host.
        AppState.updateApiHost("http://elsewhere.example")
        assertEquals(reply("\"undefined\""), post("debug", "setApiHost", mapOf("apiHost" to "localhost")))
        assertEquals("http://127.0.0.1:7999", AppState.apiHost)
        // While the local frontend is in use, an https host gives invalidOperationForLocalFrontend
        // and an ftp host gives invalidApiHost.
        assertTrue(post("debug", "setApiHost", mapOf("apiHost" to "https://api.example")).contains("\"errorCode\":\"invalidOperationForLocalFrontend\""))
        assertTrue(post("debug", "setApiHost", mapOf("apiHost" to "ftp://api.example")).contains("\"errorCode\":\"invalidApiHost\""))

        post("debug", "logToDevice", mapOf("msg" to "hello from the page"))
        assertTrue(post("debug", "getLogs").contains("\"message\":\"hello from the page\""))

        // In a release build getLogs is refused with illegalActionInReleaseBuild.
        AppState.buildMode = BuildMode.Release
        assertTrue(post("debug", "getLogs").contains("\"errorCode\":\"illegalActionInReleaseBuild\""))
    }

    @Test
    fun anUnknownActionIsAnError() {
        val error = post("initializer", "noSuchAction")
        // An action the namespace does not know gives an IllegalArgumentException error code with
        // the text Unrecognized Action.
        assertTrue(error, error.contains("\"errorCode\":\"IllegalArgumentException\"") && error.contains("Unrecognized Action"))
    }
}
