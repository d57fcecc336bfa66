package com.google.android.gms.internal.mlkit_vision_barcode

import android.content.Context
import android.content.SharedPreferences
import co.dordenia.gc_proto_dev.BuildMode
import co.dordenia.gc_proto_dev.metrics.StartupTimings
import metrics.PageLoadTracker

/**
 * The web-shell's global state, filled in by MainActivity.onCreate and read by the servers and
 * handlers.
 */
object AppState {
    /** The application context. */
    lateinit var context: Context

    /** The app's preferences (encrypted where the device allows). */
    lateinit var preferences: SharedPreferences

    /** The bundle id. */
    var bundleId: String = ""

    var buildMode: BuildMode = BuildMode.Release

    /** Query parameters appended to every proxied request. */
    var clientQuery: String = ""

    /** Whether the app is in the foreground. */
    var isInForeground: Boolean = false

    var startupTimings: StartupTimings? = null

    var pageLoadTracker: PageLoadTracker? = null

    /** The analytics install id, once known. */
    var installId: String? = null

    /** The API host that the local web server proxies to. */
    var apiHost: String = ""

    fun appContext(): Context = context

    /** The suffix added to the WebView's user agent. */
    fun userAgentSuffix(): String = " SeesawAndroidWebview"

    /** Sets the API host. */
    fun updateApiHost(apiHost: String) {
        this.apiHost = apiHost
    }
}
