/*
 * Checks a status value from the web view and reports an AndroidWebviewLoadError, with the view's
 * logging params, whenever the status is not runningApp or cannot be read.
 */
package co.dordenia.gc_proto_dev

import android.webkit.ValueCallback
import co.dordenia.gc_proto_dev.utils.ErrorReporter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WebViewStatusCallback(private val webView: ServerBridgeWebView): ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {

        val statusStringified = value as String?
        val loggingParams = webView.getLoggingParams()

        try {
            // The value is parsed as JSON, so a quoted "runningApp" decodes to the bare text. A
            // null value fails the !! check and is reported by the catch branch with its message.
            val status: String? = Gson().fromJson(statusStringified!!, object : TypeToken<String>() {}.type)
            // A JSON null decodes to a null status, which does not match and is reported with
            // status null.
            if (status != "runningApp") {
                loggingParams["status"] = status
                ErrorReporter.builtInReportError(description = "WebView status check failed after webview load", errorType = "AndroidWebviewLoadError", params = loggingParams)
            }
        } catch (e: Exception) {
            loggingParams["statusCheckError"] = e.message
            ErrorReporter.builtInReportError(description = "WebView status check failed after webview load", errorType = "AndroidWebviewLoadError", params = loggingParams)
        }
    }
}
