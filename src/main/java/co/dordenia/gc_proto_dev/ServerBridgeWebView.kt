/*
 * Hosts a web frontend in a WebView, served by a local HTTP server, and exchanges messages with it
 * through a JavaScript bridge. configure picks the legacy or Ktor server from a feature flag and
 * starts it with retries on a main-thread coroutine. It then hands the localhost URL to
 * finishSetup, which registers handlers and calls the overridden loadUrl to record page-load
 * timing. Native code answers page requests with the respond methods and pushes events with
 * broadcastMessage, each by evaluating a call on window.nativeBridgeMessageHandler.
 */
package co.dordenia.gc_proto_dev

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

import co.dordenia.gc_proto_dev.analytics.WebServerTypeMetricTag
import co.dordenia.gc_proto_dev.handlers.HandlerMarker
import co.dordenia.gc_proto_dev.handlers.JavascriptHandler
import co.dordenia.gc_proto_dev.utils.ClientLogger
import co.dordenia.gc_proto_dev.utils.FeatureFlagStore
import co.dordenia.gc_proto_dev.utils.Logger

import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.android.gms.internal.mlkit_vision_barcode.LocalServerAddress

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

import java.io.IOException
import java.io.Serializable
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import metrics.PageLoadTracker

import org.json.JSONObject

abstract class ServerBridgeWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {
  abstract val configurationFileName: String
  abstract val mainResourceUrlPath: String
  abstract val userAgentName: String
  /**
   * Set only by the legacy path once a start succeeds; it stays null if all ten attempts fail.
   */
  var webServer: LocalWebServer? = null
  var ktorServer: KtorJavascriptWebserver? = null
  /**
   * Set to true by finishSetup right after it calls loadUrl.
   */
  var loadStarted = false
  /**
   * True when the configuration file could be read; passed to either server as its
   * serve-from-assets switch.
   */
  var bundled = false
  var webViewReady = false
  /**
   * Chosen in configure before either server starts, then copied into the page-load and startup
   * trackers.
   */
  var serverType = WebServerTypeMetricTag.UNKNOWN

  /**
   * Main dispatcher so WebView calls made in coroutines run on the UI thread; SupervisorJob keeps
   * one failing child from cancelling the others.
   */
  val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  /**
   * Enables JavaScript and DOM storage, appends the app's suffix to the default user agent, and
   * lets media play without a user gesture.
   */
  init {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.userAgentString += AppState.userAgentSuffix()
    settings.mediaPlaybackRequiresUserGesture = false
    settings.allowUniversalAccessFromFileURLs = false
  }

  /**
   * The data map becomes the payload object, and type is written into it, replacing any type key
   * from data; org.json removes the key when type is null. The channel is quoted as a JS string
   * literal, while the object is inlined as a JSON literal.
   */
  fun broadcastMessage(channel: String, type: String?, data: Map<*, *>?) {
    val obj = JSONObject(data ?: mapOf<String, String>())
    obj.put("type", type)
    this.evaluateJavascript("window.nativeBridgeMessageHandler.broadcast(${JSONObject.quote(channel)}, $obj);", null)
  }

  /**
   * Both the id and the result are quoted, so the page receives the result as a string; respondMap
   * and respondJson inline a JSON object instead.
   */
  fun respondString(messageId: String, result: String) {
    this.evaluateJavascript("window.nativeBridgeMessageHandler.respond(${JSONObject.quote(messageId)}, ${JSONObject.quote(result)});", null)
  }

  fun respondMap(messageId: String, result: Map<*, *>) {
    this.evaluateJavascript("window.nativeBridgeMessageHandler.respond(${JSONObject.quote(messageId)}, ${JSONObject(result)});", null)
  }

  fun respondJson(messageId: String, result: JSONObject) {
    this.evaluateJavascript("window.nativeBridgeMessageHandler.respond(${JSONObject.quote(messageId)}, $result);", null)
  }

  fun getLoggingParams(): HashMap<String, Serializable?> {
    // Uses the stored port, which configure assigns only on the legacy path.
    val webserverUrl = "http://localhost:${LocalWebServer.unsetValue}"
    val encodedWebserverUrl = URLEncoder.encode(webserverUrl, "utf-8")

    val webServerPort = webServer?.port ?: "webServer was undefined"

    val isWebServerRunning = webServer?.isAlive ?: "webServer was undefined"
    val osVersion = Build.VERSION.SDK_INT
    // progress reaches 100 once the page finishes loading, so any lower value counts as still
    // loading.
    val isLoadingWebView = progress != 100

    val lastWebViewLocation = url.toString()
    val encodedLastWebViewLocation = URLEncoder.encode(lastWebViewLocation, "utf-8")

    return hashMapOf(
      "webServerURL" to encodedWebserverUrl,
      "webServerPort" to webServerPort,
      "isWebServerRunning" to isWebServerRunning,
      "osVersion" to osVersion,
      "isLoadingWebView" to isLoadingWebView,
      "lastWebviewLocation" to encodedLastWebViewLocation,
    )
  }

  /**
   * The result of status() goes to WebViewStatusCallback; configure schedules this call five
   * seconds after it is invoked.
   */
  fun getWebviewStatus() {
    this.evaluateJavascript("window.nativeBridgeMessageHandler.status()", WebViewStatusCallback(this))
  }

  /**
   * Each load, including the one from finishSetup, replaces AppState.pageLoadTracker with a fresh
   * tracker that holds the URL, the current serverType and a monotonic start mark.
   */
  override fun loadUrl(url: String) {
    super.loadUrl(url)
    val tracker = PageLoadTracker()
    tracker.webServerType = WebServerTypeMetricTag.UNKNOWN
    AppState.pageLoadTracker = tracker
    val currentWebServerType = serverType
    tracker.url = url
    tracker.webServerType = currentWebServerType
    tracker.startTime = TimeSource.Monotonic.markNow()
  }

  fun configure(hasInitialPushPayload: Boolean, handlers: Array<JavascriptHandler>, initializerHandlerCallback: HandlerMarker) {
    // The empty handler swallows any exception from setup, including the Ktor failure rethrown
    // after the tenth attempt; in that case finishSetup is never called.
    scope.launch(CoroutineExceptionHandler { _, _ -> }) {
      AppState.startupTimings?.let {
        it.appStart = TimeSource.Monotonic.markNow()
      }
      val isKtorEnabled = FeatureFlagStore.getFeatureFlags().isKtorEnabled(AppState.context)
      serverType = if (isKtorEnabled) WebServerTypeMetricTag.KTOR else WebServerTypeMetricTag.NANO_HTTPD
      // The frontend is served from the assets when it ships with its configuration file
      bundled = WebViewConfiguration.read(context, configurationFileName) != null
      AppState.startupTimings?.webServerWillStart = TimeSource.Monotonic.markNow()

      if (!isKtorEnabled) {
        val isBundled = bundled
        // Try up to 10 times to get a web server up and running
        repeat(10) {
          // Once a start succeeds, webServer is set and the remaining iterations do nothing.
          if (webServer == null) {
            val ctx = context

            ClientLogger.logger.log("Using Legacy Web Server", "WebServerTypeInfo", level = Logger.Level.INFO)

            // The first attempt uses a fixed port chosen by the bundle id, later attempts a random one
            val port = if (it == 0) {
              if (AppState.bundleId.contains("parent")) {
                50003
              } else {
                50002
              }
            } else {
              (0..9999).random() + 50001
            }
            val s = LocalWebServer(port).also { it.serveFromAssets = isBundled; it.context = ctx; it.port = port }
            try {
              s.start()
              // The port is published to the shared fields only after start returns without an
              // IOException.
              LocalWebServer.unsetValue = port
              LocalServerAddress.baseUrl = "http://localhost:${LocalWebServer.unsetValue}"
              webServer = s
            } catch (e: IOException) {
              ClientLogger.logger.log(
                "Failed to start web server with error: ${e.message}",
                "AndroidOneAppLocalWebServer",
                hashMapOf("webServerType" to WebServerTypeMetricTag.NANO_HTTPD.tagValue),
                level = Logger.Level.ERROR
              )
            }
          }
        }

        // Null when every attempt failed; finishSetup then loads a URL with no server part.
        val serverUrl = webServer?.let { "http://localhost:${LocalWebServer.unsetValue}" }
        finishSetup(serverUrl, hasInitialPushPayload, handlers, initializerHandlerCallback)
      } else {
        val ctx = context

        ClientLogger.logger.log("Using Ktor Web Server", "WebServerTypeInfo", level = Logger.Level.INFO)

        val s = KtorJavascriptWebserver().also {
          it.useBundledAssets = bundled
          it.context = ctx
          // Stays -1 until the server starts; the URL below reads it.port after startServer
          // returns.
          it.port = -1
          it.httpClient = HttpClient(OkHttp) {
            engine {
              config {
                connectTimeout(24, TimeUnit.SECONDS)
                readTimeout(24, TimeUnit.SECONDS)
                writeTimeout(24, TimeUnit.SECONDS)
              }
            }
          }
        }

        ktorServer = s

        // Runs the start on IO, passing true on retries. The block either returns true or throws
        // after the tenth failure, so the check below passes whenever it completes.
        val webServerStarted = withContext(Dispatchers.IO) {
          val max = 10
          var attempts = 0
          var started = false

          while (!started && attempts < max) {
            try {
              val server = ktorServer ?: throw RuntimeException("Ktor web server is null")
              server.startServer(attempts > 0)
              started = true
            } catch (e: Exception) {
              attempts++
              if (attempts == max) {
                ClientLogger.logger.log(
                  "Failed to start ktor web server with error: ${e.message}",
                  "AndroidOneAppLocalWebServer",
                  hashMapOf("webServerType" to serverType.tagValue),
                  level = Logger.Level.ERROR
                )
                throw e
              }
            }
          }
          started
        }

        if (webServerStarted) {
          // Back on Main because finishSetup registers interfaces and loads the URL on the
          // WebView.
          withContext(Dispatchers.Main) {
            val serverUrl = ktorServer?.let { "http://localhost:${it.port}" }
            finishSetup(serverUrl, hasInitialPushPayload, handlers, initializerHandlerCallback)
          }
        }
      }
    }

    // Runs independently of setup, about five seconds after configure is called.
    scope.launch {
      delay(5000)
      getWebviewStatus()
    }
  }

  companion object {

    const val initialPort = 0

    /**
     * Each handler is exposed to the page as window.androidBridge_ plus its group name; a handler
     * with the same group name as an earlier one replaces it.
     */
    fun addJavascriptHandlers(view: ServerBridgeWebView, handlers: Array<JavascriptHandler>) {
      for (h in handlers) {
        view.addJavascriptInterface(h, "androidBridge_" + h.getNamespaceProvider().groupName())

      }
    }
  }
}
