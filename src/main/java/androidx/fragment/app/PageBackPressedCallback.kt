package androidx.fragment.app

import androidx.activity.OnBackPressedCallback
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.SeesawWebview

/** Back goes back in the page's history; with no history left it leaves the app as usual. */
class PageBackPressedCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val webView = activity.binding.e as SeesawWebview
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
