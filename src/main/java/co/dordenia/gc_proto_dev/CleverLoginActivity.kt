package co.dordenia.gc_proto_dev

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.LinearLayout
import base.HostActivity
import com.google.android.gms.internal.mlkit_vision_barcode.q0_2
import databinding.CleverLoginBinding

class CleverLoginActivity : HostActivity() {
    lateinit var binding: CleverLoginBinding
    lateinit var cleverWebView: WebView
    var pendingPermissionRequest: PermissionRequest? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view: View = layoutInflater.inflate(2131427356, null, false)
        val webView = q0_2.a(view, 2131230832) as WebView?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(2131230832))
        val layout = view as LinearLayout
        binding = CleverLoginBinding(layout, webView);
        setContentView(layout)
        cleverWebView = binding.webView as WebView;
        cleverWebView.settings.javaScriptEnabled = true
        cleverWebView.loadUrl("https://clever.com/oauth/authorize?response_type=token&client_id=CLEVER_CLIENT_ID&redirect_uri=clever-CLEVER_CLIENT_ID://oauth");

        cleverWebView.setWebViewClient(LoginWebViewClient(this, 0))

        cleverWebView.setWebChromeClient(LoginWebChromeClient(this, 0))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pendingPermissionRequest?.grant(pendingPermissionRequest?.resources);
        }
        pendingPermissionRequest = null;
    }
}
