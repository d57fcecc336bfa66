/*
 * Completes startup once a server URL is known: builds the entry URL, registers the handlers plus
 * an InitializerHandler wrapping them, loads the page and records the server start.
 */
package co.dordenia.gc_proto_dev

import co.dordenia.gc_proto_dev.handlers.HandlerMarker
import co.dordenia.gc_proto_dev.handlers.InitializerHandler
import co.dordenia.gc_proto_dev.handlers.JavascriptHandler

import com.google.android.gms.internal.mlkit_vision_barcode.AppState

import kotlin.time.TimeSource

fun ServerBridgeWebView.finishSetup(
  serverUrl: String?,
  hasInitialPushPayload: Boolean,
  handlers: Array<JavascriptHandler>,
  initializerHandlerCallback: HandlerMarker
) {
  val baseRequestPath = serverUrl?.run {
    "$this/$mainResourceUrlPath"
  } ?: ""

  val queryParams = if (hasInitialPushPayload) {
    "nativeEntryPoint"
  } else {
    "index.html"
  }

  // The entry name is appended with no separator.
  val url = baseRequestPath + queryParams
  val initializer = InitializerHandler(
    webView = this,
    otherHandlers = handlers,
    initializerCallback = initializerHandlerCallback,
  )

  // Registered before loadUrl, since interfaces added to a WebView take effect on the next page
  // load.
  ServerBridgeWebView.addJavascriptHandlers(this, handlers + initializer)
  this.loadUrl(url)
  loadStarted = true
  // record when the web server was started and which type it is
  AppState.startupTimings?.let { tracker ->
    val currentServerType = serverType
    tracker.webServerStarted = TimeSource.Monotonic.markNow()

    tracker.serverType = currentServerType
  }
}
