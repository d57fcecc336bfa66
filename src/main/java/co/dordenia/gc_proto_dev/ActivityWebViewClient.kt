package co.dordenia.gc_proto_dev

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.PageBackPressedCallback

import com.google.android.gms.internal.mlkit_vision_barcode.AppState

import androidx.appcompat.app.AppCompatActivity

import kotlin.time.TimeSource

// mode 0 serves CleverLoginActivity, mode 1 serves MainActivity
class ActivityWebViewClient(private val owner: AppCompatActivity, private val mode: Int) : WebViewClient() {

    private var backCallback: PageBackPressedCallback? = null

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (mode == 1) {
            // Mark when the page load started
            AppState.pageLoadTracker?.navigationStart = TimeSource.Monotonic.markNow()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (mode == 1) {
            val activity = owner as MainActivity
            // One callback: a back press with no page history disables it, and each load enables
            // it again.
            val callback = backCallback ?: PageBackPressedCallback(activity).also {
                activity.onBackPressedDispatcher.addCallback(
                    activity, it
                )
                backCallback = it
            }
            callback.isEnabled = true
            AppState.pageLoadTracker?.pageFinished(url, true)
        }
    }

  override fun shouldOverrideUrlLoading(
    view: WebView,
    url: String
  ): Boolean {
    if (mode == 0) {
      // Check if redirect is the Clever OAuth callback
      if (url.contains("clever-CLEVER_CLIENT_ID://oauth")) {
        val activity = owner as CleverLoginActivity
        val parameters: HashMap<String, String> = activity.getHashParameters(url)
        // If we find an access_token, we consider the authentication to be successful
        if (parameters.containsKey("access_token")) {
          val resultIntent = Intent()
          resultIntent.putExtra("accessToken", parameters["access_token"])
          activity.setResult(Activity.RESULT_OK, resultIntent)
          activity.finish()
        } else {
          // Otherwise, we consider the authorization to be unsuccessful
          activity.setResult(2)
          activity.finish()
        }
        return true
      }

      return false
    }

    return super.shouldOverrideUrlLoading(view, url)
  }

  override fun shouldOverrideUrlLoading(
      view: WebView,
      request: WebResourceRequest
  ): Boolean {
      if (mode == 1) {
          try {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
          (owner as MainActivity).startActivity(intent)
        } catch(error: Exception) {
          // Ignore failures to open the URL
        }
        return true
      }
      return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        if (mode == 1) {
            AppState.pageLoadTracker?.pageFinished(request?.url.toString(), false)
        }
    }
}
