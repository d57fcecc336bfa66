/*
 * Starts the upstream web-shell stubs, builds MainActivity and checks two things: its WebView
 * loads index.html from localhost, and a JavaScript interface is registered for each of seven
 * bridge namespaces.
 */
package co.dordenia.gc_proto_dev

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startServesThePageFromTheLocalServerWithEveryBridge() {
        // Runs before the activity is built, so whatever it starts is already in place when the
        // page loads.
        upstream.WebShellUpstreams.start()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = shadowOf(activity.binding.e as SeesawWebview)

        val namespaces = listOf("auth", "camera", "file", "localStorage", "push", "initializer", "debug")
        // Keeping only the registered names makes the printed line show which bridges exist before
        // the assertions below stop at the first missing one.
        val registered = namespaces.map { "androidBridge_$it" }.filter { webView.getJavascriptInterface(it) != null }
        println("web-shell started: its WebView loaded ${webView.lastLoadedUrl} with the bridges $registered")
        // The expected URL uses LocalWebServer.unsetValue as its port.
        assertEquals("http://localhost:${LocalWebServer.unsetValue}/index.html", webView.lastLoadedUrl)
        for (namespace in namespaces) {
            assertNotNull(namespace, webView.getJavascriptInterface("androidBridge_$namespace"))
        }

    }
}
