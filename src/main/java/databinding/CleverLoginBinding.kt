package databinding

import android.webkit.WebView
import android.widget.LinearLayout

/** The Clever sign-in screen's views. */
class CleverLoginBinding(val root: LinearLayout, val webView: WebView)
