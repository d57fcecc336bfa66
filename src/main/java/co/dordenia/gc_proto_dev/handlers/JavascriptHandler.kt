/*
 * Receives JSON messages from page script, has the subclass resolve each into a result, and
 * replies to the page keyed by messageId. postMessage parses the payload with Gson and launches a
 * main-thread coroutine. That coroutine awaits the subclass's Deferred, then awaits any Awaitable
 * result, then calls sendResult. sendResult picks the reply form by the result's runtime type and
 * turns exceptions into an error map.
 */
package co.dordenia.gc_proto_dev.handlers

import android.util.Log
import android.webkit.JavascriptInterface
import co.dordenia.gc_proto_dev.Awaitable
import co.dordenia.gc_proto_dev.JavascriptMessage
import co.dordenia.gc_proto_dev.JavascriptMessagePayload
import co.dordenia.gc_proto_dev.JavascriptNullResult
import co.dordenia.gc_proto_dev.JavascriptResultPayload
import co.dordenia.gc_proto_dev.JavascriptSuccessEmptyResult
import co.dordenia.gc_proto_dev.ParameterizedError
import co.dordenia.gc_proto_dev.ServerBridgeWebView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

abstract class JavascriptHandler(val webView: ServerBridgeWebView) {
    abstract fun getNamespaceProvider(): ActionGroup
    /**
     * Returning null means the action is not handled here, and postMessage then replies with an
     * IllegalArgumentException error.
     */
    abstract fun resolveAction(message: JavascriptMessage): Deferred<*>?

    @JavascriptInterface
    fun postMessage(payload: String) {
        // TypeToken is used in order to gain access to the reified type
        // which is lost via Java's version of type erasure
        val message: JavascriptMessage =
            Gson().fromJson(payload, object : TypeToken<JavascriptMessage>() {}.type)

        // Failures while handling the message are reported back to the page
        val exceptionHandler = ExceptionLogger(this, message)

        // Each message gets its own scope on the main dispatcher, so a failure in one message does
        // not cancel the handling of others.
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch(exceptionHandler) {
            // A null Deferred and a null awaited value both become an IllegalArgumentException,
            // which is reported with errorCode IllegalArgumentException.
            var event = resolveAction(message)?.await()
                ?: IllegalArgumentException("Unrecognized Action")
            // Awaitable results fill their own fields here, before they are serialized;
            // OpenChooserResponse, for example, collects its assets.
            if (event is Awaitable) {
                (event as Awaitable).await()
            }
            sendResult(this@JavascriptHandler, event, message.messageId, message.action)
        }
    }

    companion object {
        fun sendResult(handler: JavascriptHandler, result: Any?, messageId: String, action: String) {
            val webView = handler.webView
            when {
                result is JavascriptSuccessEmptyResult -> {
                    webView.respondString(messageId, "undefined")
                }
                result is JavascriptNullResult -> {
                    webView.respondString(messageId, "null")
                }
                result is JavascriptResultPayload -> {
                    webView.respondJson(messageId, JSONObject(Gson().toJson(result)))
                }
                result is String -> {
                    webView.respondString(messageId, result)
                }
                result is JSONObject -> {
                    webView.respondJson(messageId, result)
                }
                result is Map<*, *> -> {
                    webView.respondMap(messageId, result as Map<String, Any?>)
                }
                result is Exception -> {
                    // errorCode is the exception's simple class name; for example,
                    // PushError.noPushToken gives noPushToken.
                    val errorCode = result.javaClass.simpleName
                    val namespace = handler.getNamespaceProvider().groupName()
                    val errorDef = hashMapOf<String, Any?>(
                        "kind" to "error",
                        "errorCode" to errorCode,
                        "namespace" to namespace,
                        "action" to action
                    )
                    if (result is ParameterizedError) {
                        (result as ParameterizedError).parameters["stack_trace"] = result.stackTraceToString()
                        errorDef["parameters"] = result.parameters
                    } else if (result.message != null) {
                        errorDef["parameters"] = hashMapOf(
                            "debug_message" to result.message,
                            "stack_track" to result.stackTraceToString()
                        )
                    }
                    webView.respondMap(messageId, errorDef)
                }
                else -> {
                    // Unmatched types, including null, are only logged, so the page gets no reply
                    // for that messageId.
                    Log.e("JavascriptHandlers", "ERROR: Unhandled response type: $result to $action is of type ${result?.javaClass}")
                }
            }
        }
    }
}
