/*
 * Starts MainActivity once for each server kind, NanoHTTPD or Ktor as the feature flag chooses,
 * and sends real OkHttp requests to the local server the page was loaded from. WebShellUpstreams
 * runs the upstream servers, which answer with the request they got, as JSON. echo parses that
 * JSON, so tests check what the local server relayed: method, path, query, headers and body.
 * startApp must run before any call, because page, the base of every URL, is only known once the
 * WebView has loaded; stopServer then stops webServer when there is one.
 */
package co.dordenia.gc_proto_dev.server

import android.content.Context
import android.os.Looper

import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.SeesawWebview
import co.dordenia.gc_proto_dev.utils.ClientLogger
import co.dordenia.gc_proto_dev.utils.FeatureFlags
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import upstream.WebShellUpstreams
import java.io.File
import java.net.URLEncoder

/** Each route of the server the app starts (NanoHTTPD, or Ktor when its flag is set), with the upstream stand-ins. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class LocalWebServersTest(private val ktor: Boolean, private val uploadPath: String) {
    /**
     * Each row is (ktor, upload path): the Ktor run takes uploads on /api/uploader, the other on
     * /upload.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "ktor={0}")
        fun servers() = listOf(arrayOf<Any>(false, "/upload"), arrayOf<Any>(true, "/api/uploader"))
    }

    private val client = OkHttpClient()
    private lateinit var webView: SeesawWebview
    private lateinit var page: String

    @Before
    fun startApp() {
        WebShellUpstreams.start()
        // commit writes at once, so the flag is in place before the activity is built and starts
        // its server.
        RuntimeEnvironment.getApplication().getSharedPreferences("feature-flags", Context.MODE_PRIVATE)
            .edit().putBoolean(FeatureFlags.KTOR_FLAG, ktor).commit()
        webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding.e as SeesawWebview
        // Runs the main looper for up to 30 s, until the WebView has loaded a URL.
        val deadline = System.currentTimeMillis() + 30_000
        while (shadowOf(webView).lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        page = shadowOf(webView).lastLoadedUrl
    }

    @After
    fun stopServer() {
        webView.webServer?.stop()
    }

    private fun call(path: String, build: Request.Builder.() -> Unit = {}): Response =
        client.newCall(Request.Builder().url(page.substringBeforeLast("/index.html") + path).apply(build).build()).execute()

    /**
     * Parses the response body as JSON; a response without a body fails here.
     */
    private fun echo(path: String, build: Request.Builder.() -> Unit = {}) = JSONObject(call(path, build).body!!.string())

    @Test
    fun pageComesFromTheFrontendDevServer() {
        // Only the Ktor run has a ktorServer.
        assertEquals(ktor, webView.ktorServer != null)
        val response = call("/index.html")
        assertEquals(200, response.code)
        assertTrue(response.body!!.string().contains("window.nativeBridgeMessageHandler"))
    }

    @Test
    fun apiCallsCarryTheBuildQueryAndDebugLogsAreKept() {
        // The server adds the app's client query to API calls; a leading & left when the request
        // has no query of its own is dropped before comparing.
        assertEquals(AppState.clientQuery, echo("/api/classes").getString("query").removePrefix("&"))
        val get = echo("/api/debug/log?msg=page%20ready") { header("X-Page", "1") }
        assertEquals("GET", get.getString("method"))
        assertEquals("/api/debug/log", get.getString("path"))
        // The page's own query comes first, then & and the client query.
        assertEquals("msg=page%20ready&${AppState.clientQuery}", get.getString("query"))
        // Header names come back in lower case in the echo.
        assertEquals("1", get.getJSONObject("headers").getString("x-page"))
        // The %20 in msg is decoded before the message is logged, with type client_debug.
        assertTrue(ClientLogger.logs.any { it["message"] == "page ready" && it["type"] == "client_debug" })

        val form = echo("/api/sessions") { post(FormBody.Builder().add("name", "ab").add("x", "1").build()) }
        assertEquals("POST", form.getString("method"))
        assertEquals(AppState.clientQuery, form.getString("query"))
        // The form body is relayed as sent, url-encoded.
        assertEquals("name=ab&x=1", form.getString("body"))
    }

    @Test
    fun graphQlGoesToPort8000FromTheLocalOrigin() {
        val gql = echo("/ss2_gql/graphql") { post("""{"query":"{ me }"}""".toRequestBody("application/json".toMediaType())) }
        // GraphQL goes to port 8000, with the Origin header set to the localhost:7999 origin.
        assertEquals("127.0.0.1:8000", gql.getJSONObject("headers").getString("host"))
        assertEquals("http://localhost:7999", gql.getJSONObject("headers").getString("origin"))
        assertEquals("""{"query":"{ me }"}""", gql.getString("body"))
    }

    @Test
    fun localFileIsServedFromItsPathInTheCacheOnly() {
        // The temp file's name holds a space, so its path has to survive URL encoding on the way
        // in.
        val file = File.createTempFile("my note", ".txt", AppState.appContext().cacheDir).apply { writeText("from the device") }
        val response = call("/AndroidLocalFile" + file.absolutePath)
        assertEquals("text/plain", response.header("Content-Type"))
        assertEquals("from the device", response.body!!.string())

        val private = File(AppState.appContext().filesDir, "notes.txt").apply { writeText("private") }
        // The same route refuses a file outside the cache with 403.
        assertEquals(403, call("/AndroidLocalFile" + private.absolutePath).code)
    }

    @Test
    fun uploadIsRelayedToItsUrl() {
        // The whole target, query included, is encoded into the url parameter of the upload route.
        val target = URLEncoder.encode("http://127.0.0.1:7999/bucket/photo.png?sig=1", "utf-8")
        val upload = echo("$uploadPath?url=$target") { put("png bytes".toByteArray().toRequestBody("image/png".toMediaType())) }
        assertEquals("PUT", upload.getString("method"))
        assertEquals("/bucket/photo.png", upload.getString("path"))
        assertEquals("image/png", upload.getJSONObject("headers").getString("content-type"))
        assertEquals("png bytes", upload.getString("body"))
    }

    @Test
    fun missingBundledAssetIsNotFound() {
        // The safe calls set the flag on whichever server objects exist in this run.
        webView.webServer?.serveFromAssets = true
        webView.ktorServer?.useBundledAssets = true
        assertEquals(404, call("/dist/missing.js").code)
        // The 404 is also logged.
        assertTrue(ClientLogger.logs.any { it["message"] == "Bundled frontend asset missing" })
    }
}
