/*
 * Drives MainActivity and FirebaseNotificationService under Robolectric through start, pause,
 * resume, new intents, pushes, page loads, links, permission prompts and back presses. For each,
 * it checks what script the activity evaluates on its WebView or what Android is asked to do. The
 * helpers build the activity with setup() and drain the main looper so that posted work has run
 * before a test looks. post() sends a bridge message the way page script would and returns the
 * last script evaluated afterwards. Tests that need delayed work, such as the splash fade or the
 * status check, advance the looper clock with idleFor.
 */
package co.dordenia.gc_proto_dev

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import co.dordenia.gc_proto_dev.analytics.AppStartupMetricNames
import co.dordenia.gc_proto_dev.handlers.JavascriptHandler
import co.dordenia.gc_proto_dev.utils.ClientLogger
import co.dordenia.gc_proto_dev.utils.FirebaseNotificationService
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** What Android hands MainActivity and the push service, and what the page is told. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    /**
     * The Robolectric application, used to build intents and to reach system services and shared
     * preferences.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start, resume and visible. Idling the main looper
     * afterwards runs whatever start-up posted, so assertions see the settled state. The default
     * intent carries no extras, which makes it a plain cold start.
     */
    private fun start(intent: Intent = Intent(context, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun webViewOf(activity: MainActivity) = activity.binding.e as SeesawWebview

    /**
     * Calls the JavascriptHandler registered as "androidBridge_<namespace>" directly, with the
     * fixed messageId "m1", so a reply reads respond("m1", ...). The return value is whatever was
     * evaluated last, which can be a reply or a broadcast.
     */
    private fun post(activity: MainActivity, namespace: String, action: String): String {
        val webView = webViewOf(activity)
        (shadowOf(webView).getJavascriptInterface("androidBridge_$namespace") as JavascriptHandler)
            .postMessage("{\"action\":\"$action\",\"messageId\":\"m1\"}")
        // The reply is read only after the main looper is drained, so work the handler posted
        // there has run by then.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** What the WebView tells its client while it loads the page. */
    private fun loadPage(webView: WebView) = webView.webViewClient.run {
        // Started comes before finished, as in a real load; the navigation-duration log checked in
        // thePageIsChecked... test comes from this pair.
        onPageStarted(webView, webView.url, null)
        onPageFinished(webView, webView.url)
    }

    /**
     * The splash stays up until the page posts initializer/finishedLoadingApp. Pausing before that
     * evaluates no script, so lifecycle broadcasts to the page begin only once the ready signal
     * has arrived.
     */
    @Test
    fun oncePageIsReadyTheSplashFadesStartupIsTimedAndPauseAndResumeAreBroadcast() {
        val controller = start()
        val activity = controller.get()
        val splash = activity.binding.d as SplashScreenView
        assertEquals(View.VISIBLE, splash.visibility)
        controller.pause()
        assertNull(shadowOf(webViewOf(activity)).lastEvaluatedJavascript)

        // Cleared so that only the logs written from the ready signal onward are compared with the
        // metric names.
        ClientLogger.logs.clear()
        // The ready message is answered with a respond whose value is the string "undefined", not
        // an object.
        assertTrue(post(activity, "initializer", "finishedLoadingApp").endsWith("\"undefined\");"))
        // One second of looper time lets the fade run until the splash alpha reaches 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, splash.alpha)
        // One log per AppStartupMetricNames entry, in declaration order, each with that entry's
        // metricName as its "type".
        assertEquals(AppStartupMetricNames.values().map { it.metricName }, ClientLogger.logs.map { it["type"] })
        // After the ready signal, resume broadcasts applicationWillEnterForeground with a payload
        // whose type is the empty string.
        controller.resume()
        assertEquals("window.nativeBridgeMessageHandler.broadcast(\"applicationWillEnterForeground\", {\"type\":\"\"});",
            shadowOf(webViewOf(activity)).lastEvaluatedJavascript)
        controller.pause()
        assertTrue(shadowOf(webViewOf(activity)).lastEvaluatedJavascript.contains("applicationWillEnterBackground"))
    }

    /**
     * With no ready message, 16 s of looper time still leaves the splash at alpha 0, so a timed
     * fallback fades it on its own.
     */
    @Test
    fun theSplashFadesAfterFifteenSecondsWithoutTheReadySignal() {
        val splash = start().get().binding.d as SplashScreenView
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(0f, splash.alpha)
    }

    /**
     * A cold start whose intent carries "INITIAL_PUSH_PAYLOAD" (a HashMap, so it travels as a
     * Serializable extra) loads a URL ending in /nativeEntryPoint. The first
     * push/handleNativeEntry message is answered with that payload under "pushNotification".
     */
    @Test
    fun aPushTapOnAColdStartOpensTheEntryPointAndItsPayloadIsGivenOnce() {
        val tap = Intent(context, MainActivity::class.java).putExtra("INITIAL_PUSH_PAYLOAD", hashMapOf("action" to "open"))
        val activity = start(tap).get()
        assertTrue(shadowOf(webViewOf(activity)).lastLoadedUrl.endsWith("/nativeEntryPoint"))
        assertEquals("window.nativeBridgeMessageHandler.respond(\"m1\", {\"pushNotification\":{\"action\":\"open\"}});",
            post(activity, "push", "handleNativeEntry"))
        // Asking a second time is answered with an empty object, so the payload is handed over
        // only once.
        assertTrue(post(activity, "push", "handleNativeEntry").endsWith("{});"))
    }

    @Test
    fun aUniversalLinkOnAWarmStartIsBroadcast() {
        // newIntent on an already running activity stands in for a warm start. An ACTION_VIEW link
        // is broadcast as pushNotification, with the link under "universalLink" and the type
        // "universalLink". JSONObject writes each slash as \/, so the expected string carries
        // those escapes.
        val controller = start()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.classroom.example/class/1")))
        assertEquals("window.nativeBridgeMessageHandler.broadcast(\"pushNotification\", {\"universalLink\":\"https:\\/\\/app.classroom.example\\/class\\/1\",\"type\":\"universalLink\"});",
            shadowOf(webViewOf(controller.get())).lastEvaluatedJavascript)
    }

    @Test
    fun aPushInTheBackgroundPostsANotificationThatReopensTheApp() {
        val service = Robolectric.buildService(FirebaseNotificationService::class.java).create().get()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val push = Bundle().apply { putString("action", "open"); putString("message", "New post"); putString("id", "7") }
        // While AppState.isInForeground is true, neither a push with an "action" nor one without
        // it posts a notification. In the background, a push without "action" posts nothing
        // either.
        AppState.isInForeground = true
        service.onMessageReceived(RemoteMessage(push))
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("message", "no action") }))
        AppState.isInForeground = false
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("message", "no action") }))
        assertEquals(0, notifications.size())

        // A background push that has an action posts exactly one notification, on the default
        // channel. Its content intent reopens MainActivity and carries the push data as
        // INITIAL_PUSH_PAYLOAD, the same extra the cold-start test starts with.
        service.onMessageReceived(RemoteMessage(push))
        val notification = notifications.allNotifications.single()
        assertEquals(context.getString(R.string.defaultNotificationChannelId), notification.channelId)
        val reopen = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, reopen.component?.className)
        // The extra comes back as a Map, so the "action" key survives the round trip through the
        // PendingIntent.
        assertEquals("open", (reopen.getSerializableExtra("INITIAL_PUSH_PAYLOAD") as Map<*, *>)["action"])
    }

    /**
     * Five seconds after start, the activity evaluates status() with a callback. The callback
     * receives the JSON-encoded result, which is why the values carry inner quotes. "runningApp"
     * logs nothing, while "loading" logs a failure message.
     */
    @Test
    fun thePageIsCheckedAfterFiveSecondsAndItsLoadIsTimed() {
        val webView = webViewOf(start().get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("window.nativeBridgeMessageHandler.status()", shadowOf(webView).lastEvaluatedJavascript)
        // The log count is taken here because this test does not clear the logs written during
        // start-up.
        val logged = ClientLogger.logs.size
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"runningApp\"")
        assertEquals(logged, ClientLogger.logs.size)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"loading\"")
        assertEquals("WebView status check failed after webview load", ClientLogger.logs.last()["message"])

        // Loading the page afterwards logs the navigation-start-to-end duration.
        loadPage(webView)
        assertTrue(ClientLogger.logs.any { it["type"] == "loadurl.navstart.to.navend.duration" })
    }

    /**
     * For this main-frame link, shouldOverrideUrlLoading returns true and starts an activity whose
     * data is the link. A microphone request from the page makes the activity ask Android for a
     * permission with request code 4. The page's request is granted only after RECORD_AUDIO comes
     * back granted.
     */
    @Test
    fun linksOpenOutsideAndTheMicrophoneIsAskedFor() {
        val activity = start().get()
        val webView = webViewOf(activity)
        // WebResourceRequest is an interface, so an object literal stands in for the request the
        // WebView would pass.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.org/help")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, link))
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(activity).nextStartedActivity.data)

        var granted: Array<String>? = null
        // PermissionRequest is abstract; grant() records what the activity grants so the test can
        // check it was exactly the audio resource.
        val microphone = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("http://localhost")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        }
        webView.webChromeClient!!.onPermissionRequest(microphone)
        assertEquals(4, shadowOf(activity).lastRequestedPermission.requestCode)
        // The result is delivered with the same code 4 the prompt used, so it reaches the waiting
        // page request.
        activity.onRequestPermissionsResult(4, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted?.single())
    }

    /**
     * Back is routed to WebView.goBack when canGoBack is true. Long presses are consumed unless
     * the hit test reports editable text, and a full-screen custom view is dismissed as soon as it
     * is offered.
     */
    @Test
    fun backGoesBackInThePageWithoutLongPressMenuOrFullScreenVideo() {
        val activity = start().get()
        val webView = webViewOf(activity)
        loadPage(webView)
        // canGoBack is forced on the shadow, since no real history exists under Robolectric.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        val longPress = shadowOf(webView).onLongClickListener
        // With the default hit-test result the long press is consumed (true), so the WebView's own
        // long-press handling does not run.
        assertTrue(longPress.onLongClick(webView))
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null))
        assertFalse(longPress.onLongClick(webView))

        var hidden = false
        // onShowCustomView calls the callback's onCustomViewHidden right away, which refuses
        // full-screen video.
        webView.webChromeClient!!.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { hidden = true })
        assertTrue(hidden)
    }

    /**
     * Start-up moves a session saved under "MCSessionDataKey" in the "SEESAW-PARENTS" preferences
     * into AppState.preferences. mSessionToken becomes authToken, mType lowercased becomes
     * currentRole and mPerson.person_id becomes currentStudentId. The old preferences file is left
     * empty.
     */
    @Test
    fun theLegacySessionIsMovedAtStartAndTheInstallIdNeedsPlayServices() {
        val legacy = context.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the legacy value is stored before the activity starts.
        legacy.edit().putString("MCSessionDataKey", "{\"mSessionToken\":\"tok\",\"mType\":\"PARENT\",\"mPerson\":{\"person_id\":\"p1\"}}").commit()
        val activity = start().get()
        assertEquals("tok", AppState.preferences.getString("authToken", null))
        assertEquals("parent", AppState.preferences.getString("currentRole", null))
        assertEquals("p1", AppState.preferences.getString("currentStudentId", null))
        assertTrue(legacy.all.isEmpty())

        // Run directly on Robolectric, StartupTask leaves installId null and adds no "_install_id"
        // to clientQuery.
        StartupTask(activity, 1).run()
        assertNull(AppState.installId)
        assertFalse(AppState.clientQuery.contains("_install_id"))
    }
}
