/*
 * Serves debug-only JavaScript actions: resolveAction matches the action name to a
 * DebugJavascriptAction, and each known action first throws if the build mode is Release.
 * Validation failures are thrown straight out of resolveAction rather than placed in a deferred,
 * and successful actions return a CompletableDeferred that is already completed. setApiHost checks
 * the requested host and updates AppState's API host, while the other actions return logs, write a
 * device log entry or return the feature flags. An unrecognised action name yields null.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.BuildMode
import co.dordenia.gc_proto_dev.JavascriptMessage
import co.dordenia.gc_proto_dev.JavascriptSuccessEmptyResult
import co.dordenia.gc_proto_dev.R
import co.dordenia.gc_proto_dev.ServerBridgeWebView
import co.dordenia.gc_proto_dev.utils.DeviceLogger
import co.dordenia.gc_proto_dev.utils.FeatureFlags

import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.common.base.Enums

import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.CompletableDeferred

class DebugHandler(webView: ServerBridgeWebView) : JavascriptHandler(webView) {
    override fun getNamespaceProvider() = ActionGroup(2)

    override fun resolveAction(message: JavascriptMessage): CompletableDeferred<Any>? {
        return when (Enums.getIfPresent(DebugJavascriptAction::class.java, message.action)
            .or(DebugJavascriptAction.unknown)) {
            DebugJavascriptAction.setApiHost -> {
                if (AppState.buildMode == BuildMode.Release) {
                    throw DebugError.illegalActionInReleaseBuild("setApiHost")
                }

                // A missing or non-string apiHost is rejected, and the error text comes from
                // toString on the raw value, which is "null" when the key is absent.
                val apiHost = message.parameters?.get("apiHost") as? String
                    ?: throw DebugError.invalidApiHost(message.parameters?.get("apiHost").toString());

                // "localhost" has no protocol and cannot be parsed as a URL
                if (apiHost != "localhost") {
                    val url = try {
                        URL(apiHost)
                    } catch (e: MalformedURLException) {
                        throw DebugError.invalidApiHost(apiHost)
                    }
                    if ((url.protocol != "https" && url.protocol != "http") || url.host.isEmpty()) {
                        throw DebugError.invalidApiHost(apiHost)
                    }
                }

                val allowDebug = apiHost == "localhost"

                // A non-bundled web view may only switch to localhost, and any explicit remote
                // host is refused there.
                if (!this.webView.bundled && !allowDebug) {
                    throw DebugError.invalidOperationForLocalFrontend()
                } else if (allowDebug) {
                    // The api host from the build config must carry the local port ':7999'
                    val defaultHost: String = AppState.appContext().getString(R.string.api_host)

                    if (!defaultHost.contains(":7999")) {
                        throw DebugError.gradleNotSetToLocal()
                    }

                    AppState.updateApiHost(defaultHost)
                } else {
                    AppState.updateApiHost(apiHost)
                }

                // The deferred is already completed when it is created, so the caller can read the
                // result without waiting.
                CompletableDeferred<Any>(JavascriptSuccessEmptyResult())
            }

            DebugJavascriptAction.getLogs -> {

                if (AppState.buildMode == BuildMode.Release) {
                    throw DebugError.illegalActionInReleaseBuild("getLogs")
                }

                CompletableDeferred<Any>(GetLogsResultPayload())
            }

            DebugJavascriptAction.logToDevice -> {
                if (AppState.buildMode == BuildMode.Release) {
                    throw DebugError.illegalActionInReleaseBuild("logToDevice")
                }

                val msg: String = message.parameters?.get("msg") as? String ?: throw DebugError.invalidLogMessage()
                val type: String = message.parameters?.get("type") as? String ?: "client_debug"
                // The whole parameters map, msg and type included, becomes the context, and
                // because the generic cast is not checked per entry, only a null or non-map
                // parameters object throws here.
                val context: Map<String, String> = message.parameters as? Map<String, String> ?: throw DebugError.invalidLogMessage()

                DeviceLogger.log(msg, type, context)

                CompletableDeferred<Any>(JavascriptSuccessEmptyResult() )
            }

            DebugJavascriptAction.getFeatureFlags -> {
                if (AppState.buildMode == BuildMode.Release) {
                    throw DebugError.illegalActionInReleaseBuild("getFeatureFlags")
                }

                CompletableDeferred<Any>(FeatureFlags.flags)
            }

            DebugJavascriptAction.unknown -> {
                null;
            }
        }
    }
}
