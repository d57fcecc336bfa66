/*
 * Sets up the app's main web view. It registers JavaScript handlers for auth, camera, files, local
 * storage and push, adds a debug handler outside release builds, and passes them with the activity
 * to the base configure. It then adjusts the web settings. The overrides give the base class a
 * user agent name, a config file name and an empty main resource path.
 */
package co.dordenia.gc_proto_dev

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebSettings
import co.dordenia.gc_proto_dev.handlers.AuthHandler
import co.dordenia.gc_proto_dev.handlers.CameraHandler
import co.dordenia.gc_proto_dev.handlers.DebugHandler
import co.dordenia.gc_proto_dev.handlers.FileHandler
import co.dordenia.gc_proto_dev.handlers.JavascriptHandler
import co.dordenia.gc_proto_dev.handlers.LocalStorageHandler
import co.dordenia.gc_proto_dev.handlers.PushHandler
import com.google.android.gms.internal.mlkit_vision_barcode.AppState

class SeesawWebview(context: Context, attrs: AttributeSet) : ServerBridgeWebView(context, attrs) {
    companion object {
        val defaultValue = 0
    }

    fun configure(activity: MainActivity, authHandler: MainActivity, cameraActivity: MainActivity, fileHandler: MainActivity, pushActivity: MainActivity, hasPushOrUniversalLink: Boolean) {
        // Each MainActivity argument goes to its own handler. LocalStorageHandler gets only this
        // view.
        var handlers: MutableList<JavascriptHandler> = mutableListOf(AuthHandler(this, authHandler), CameraHandler(this, cameraActivity), FileHandler(this, fileHandler), LocalStorageHandler(this), PushHandler(this, pushActivity))
        // The debug handler is only registered outside release builds
        if (AppState.buildMode != BuildMode.Release) {
            handlers.add(DebugHandler(this))
        }
        // Handlers are passed in list order, so DebugHandler, when present, comes last.
        super.configure(hasPushOrUniversalLink, handlers.toTypedArray(), activity);

        settings.javaScriptEnabled = true;
        // Media can autoplay without a tap in the page.
        settings.mediaPlaybackRequiresUserGesture = false;
        // Together with the next setting, this lets pages loaded from file URLs read local files
        // and make requests to any origin.
        settings.allowFileAccess = true;
        settings.allowUniversalAccessFromFileURLs = true;
        // Resources are always fetched from the network, never from the cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE;
        requestFocusFromTouch()

        setOnLongClickListener(WebViewLongClickListener())
    }

    override val userAgentName: String get() {
        return "SeesawAndroidWebview"
    }

    override val configurationFileName: String get() {
        return "bundle_config.json"
    }

    override val mainResourceUrlPath: String get() {

        return ""
    }
}
