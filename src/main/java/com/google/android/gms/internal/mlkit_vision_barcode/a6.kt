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
object a6 {
    /** The application context. */
    lateinit var a: Context

    /** The app's preferences (encrypted where the device allows). */
    lateinit var b: SharedPreferences

    /** The bundle id. */
    var c: String = ""

    var d: BuildMode = BuildMode.Release

    /** Query parameters appended to every proxied request. */
    var e: String = ""

    /** Whether the app is in the foreground. */
    var f: Boolean = false

    var g: StartupTimings? = null

    var h: PageLoadTracker? = null

    /** The analytics install id, once known. */
    var i: String? = null

    /** The API host that the local web server proxies to. */
    var j: String = ""

    fun a(): Context = a

    /** The suffix added to the WebView's user agent. */
    fun b(): String = " SeesawAndroidWebview"

    /** Sets the API host. */
    fun c(apiHost: String) {
        j = apiHost
    }
}
