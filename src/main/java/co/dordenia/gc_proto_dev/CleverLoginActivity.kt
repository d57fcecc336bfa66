/*
 * Shows a Clever OAuth sign-in page in a WebView that it binds by hand from an inflated layout,
 * then attaches a web view client and a chrome client, both given this activity. getHashParameters
 * turns a redirect URL's fragment into decoded pairs. onRequestPermissionsResult answers the
 * WebView permission request held in pendingPermissionRequest, if one is pending, and then clears
 * it.
 */
package co.dordenia.gc_proto_dev

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBindings
import databinding.CleverLoginBinding

class CleverLoginActivity : AppCompatActivity() {
    lateinit var binding: CleverLoginBinding
    lateinit var cleverWebView: WebView
    var pendingPermissionRequest: PermissionRequest? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflates the layout by resource ID with no parent and looks up the WebView child by ID.
        // If the child is absent it throws with the resource name, so a broken layout fails here
        // rather than later.
        val view: View = layoutInflater.inflate(2131427356, null, false)
        val webView = ViewBindings.findChildViewById<WebView>(view, 2131230832)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(2131230832))
        val layout = view as LinearLayout
        binding = CleverLoginBinding(layout, webView);
        setContentView(layout)
        cleverWebView = binding.webView as WebView;
        cleverWebView.settings.javaScriptEnabled = true
        // With response_type=token, OAuth returns the access token in the redirect URL's fragment,
        // which is the part getHashParameters reads.
        cleverWebView.loadUrl("https://clever.com/oauth/authorize?response_type=token&client_id=CLEVER_CLIENT_ID&redirect_uri=clever-CLEVER_CLIENT_ID://oauth");

        cleverWebView.setWebViewClient(ActivityWebViewClient(this, 0))

        cleverWebView.setWebChromeClient(ActivityWebChromeClient(this, 0))
    }

    /** The parameters in the URL's fragment, as in "...#access_token=abc&token_type=bearer". */
    fun getHashParameters(url: String): HashMap<String, String> {
        val parameters = HashMap<String, String>()
        // A URL with no '#' gives an empty string, which splits into one empty piece that the size
        // check drops, so the map comes back empty.
        for (pair in url.substringAfter('#', "").split('&')) {
            // With a limit of 2, only the first '=' splits, so "a=b=c" maps a to "b=c". A piece
            // with no '=' is skipped.
            val keyValue = pair.split('=', limit = 2)
            if (keyValue.size == 2) {
                parameters[Uri.decode(keyValue[0])] = Uri.decode(keyValue[1])
            }
        }
        return parameters
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty results array counts as a denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pendingPermissionRequest?.grant(pendingPermissionRequest?.resources);
        } else {
            pendingPermissionRequest?.deny()
        }
        // Cleared whether granted or denied, so a later result cannot act on a request that was
        // already answered.
        pendingPermissionRequest = null;
    }
}
