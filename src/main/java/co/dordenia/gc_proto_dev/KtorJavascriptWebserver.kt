package co.dordenia.gc_proto_dev

import android.content.Context
import co.dordenia.gc_proto_dev.analytics.WebServerTypeMetricTag
import co.dordenia.gc_proto_dev.utils.ClientLogger
import co.dordenia.gc_proto_dev.utils.Logger
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.android.gms.internal.mlkit_vision_barcode.AssetFiles
import com.google.android.gms.internal.mlkit_vision_barcode.LocalServerAddress
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.http.decodeURLPart
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.server.request.receive
import io.ktor.server.request.receiveNullable
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.util.toMap
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.reflect.typeOf

/**
 * Paths with this prefix go to a separate API host, keep the query string on POST, send their body
 * as text and get a rewritten origin header.
 */
private const val API_GRAPH_URI_PREFIX = "/ss2_gql"

class KtorJavascriptWebserver {
    companion object {
        /**
         * In dev mode this is added to port plus a random 0..9999, so with port 0 the server gets
         * a port from 50001 to 60000, e.g. 0 + 50001 + 1234 = 51235.
         */
        private const val WEB_SERVER_PORT_OFFSET = 50001
        /**
         * Fixed port used outside dev mode when AppState.bundleId does not contain "parent".
         */
        private const val SECURE_WEB_SERVER_PRE_SELECTED_PORT_START = 50002
        /**
         * Fixed port used outside dev mode when AppState.bundleId contains "parent".
         */
        private const val SECURE_WEB_SERVER_PRE_SELECTED_PORT_END = 50003
    }

    /**
     * Supplies the dev-server URL string resource and the bundled asset folder to
     * handleFrontendRequest.
     */
    lateinit var context: Context
    /**
     * Read as a base by startServer in dev mode, then overwritten with the port actually passed to
     * the server.
     */
    var port: Int = 0

    /** When false, frontend requests are proxied to the local frontend dev server */
    var useBundledAssets: Boolean = false

    /** HTTP client reused for every proxied request */
    lateinit var httpClient: HttpClient

    /**
     * Mirrors the incoming call upstream: the same path under the chosen host, the query plus
     * AppState.clientQuery, every header except host, and a body copied by content type. The reply
     * is then relayed through handleResponse. Any method other than GET or POST makes error()
     * throw an IllegalStateException once the debug logging step has run.
     */
    suspend fun handleApiRequest(call: RoutingCall) {
        // Only spaces are escaped before the path is concatenated into a URL string; other
        // characters pass through as received.
        val uri = call.request.path().replace(" ", "%20")
        // host stays unchanged for the origin header further down, while prefix may be rewritten
        // for GraphQL paths.
        val host = AppState.apiHost
        var prefix = host

        // GraphQL requests go to the API host matching the configured web host
        if (uri.startsWith(API_GRAPH_URI_PREFIX)) {
            when {
                // replace swaps every "7999" in the host string, not only the port, so a host on
                // 7999 becomes the same host on 8000.
                prefix.contains(":7999") -> {
                    prefix = prefix.replace("7999", "8000")
                }
                prefix in listOf(
                    "https://latest.webapp.example",
                    "https://qa.webapp.example",
                    "https://schoolsqa.webapp.example"
                ) -> {
                    prefix = "https://reloaded-api.latest.webapp.example"
                }
                prefix in listOf("https://beta.webapp.example") -> {
                    prefix = "https://reloaded-api.beta.webapp.example"
                }
                else -> {
                    // Any host not matched above, including an unrecognised one, falls back to the
                    // default API host.
                    prefix = "https://reloaded-api.webapp.example"
                }
            }
        }

        // Outside release builds, /api/debug/log calls also hand their query to ClientLogger; the
        // request is still proxied upstream afterwards.
        if (AppState.buildMode != BuildMode.Release) {
            when {
                uri.startsWith("/api/debug/log") -> {
                    val params = HashMap<String, String>()

                    // Split by hand: a piece such as "a=b=c" or a bare "a" is dropped, so only
                    // exact key=value pairs survive, and a repeated key keeps its last value.
                    for (pairs in call.request.queryString().split("&")) {
                        val keyValuePairStringArray = pairs.split("=")

                        if (keyValuePairStringArray.size == 2) {
                            try {
                                val key = URLDecoder.decode(keyValuePairStringArray.first(), "utf-8")
                                val value = URLDecoder.decode(keyValuePairStringArray.last(), "utf-8")
                                params[key] = value
                            } catch (e: UnsupportedEncodingException) {
                                print(e.toString())
                            }
                        }
                    }

                    // Nothing is reported without a msg parameter; type defaults to client_debug,
                    // and all parsed params go along with the report.
                    params["msg"]?.let { msg ->
                        val type = params["type"] ?: "client_debug"

                        ClientLogger.instance.report(msg, type, params)
                    }

                }
            }
        }

        val requestHeaders = call.request.headers

        // Only non-GraphQL form POSTs get their decoded fields re-encoded and sent as the body,
        // with the URL carrying just clientQuery.
        val isFormUrlEncoded = !uri.startsWith(API_GRAPH_URI_PREFIX)
                && call.request.httpMethod == HttpMethod.Post
                && requestHeaders["content-type"]?.contains("application/x-www-form-urlencoded") == true

        // JSON counts here too, so JSON, zip and multipart POSTs keep their raw bytes and their
        // query string.
        val isMultiPartOrZip = call.request.httpMethod == HttpMethod.Post &&
                (requestHeaders["content-type"]?.contains("application/zip") == true ||
                        requestHeaders["content-type"]?.contains("multipart/form-data") == true ||
                        requestHeaders["content-type"]?.contains("application/json") == true)

        // The else branch, a non-GraphQL POST that is not multipart, zip or JSON, consumes the
        // body as Parameters. If it can't be read as Parameters,
        // CannotTransformContentToTypeException propagates out of the handler.
        val query = if (call.request.httpMethod != HttpMethod.Post
            || uri.startsWith(API_GRAPH_URI_PREFIX)
            || isMultiPartOrZip
        ) {
            call.request.queryString()
        } else {
            // Form parameters arrive decoded, so they are encoded again before forwarding
            val parameters = call.receiveNullable<Parameters>()
                ?: throw CannotTransformContentToTypeException(typeOf<Parameters>())
            parameters.formUrlEncode()
        }

        var uriWithPrefix = prefix + uri
        // For GET /foo?x=1 with clientQuery c=2 the upstream URL is prefix + "/foo?x=1&c=2"; with
        // no incoming query it becomes "/foo?&c=2".
        if (call.request.httpMethod == HttpMethod.Get) {
            uriWithPrefix += "?" + query + "&" + AppState.clientQuery
        } else if (call.request.httpMethod == HttpMethod.Post) {
            if (!isFormUrlEncoded) {
                uriWithPrefix += "?" + query + "&" + AppState.clientQuery
            } else {
                // Form fields travel in the body, so only clientQuery is put in the URL.
                uriWithPrefix += "?" + AppState.clientQuery
            }
        }

        // The host header is removed by a case-insensitive match, leaving the HTTP client to set
        // the upstream host.
        val incomingHeaders = LinkedHashMap(
            call.request.headers.toMap()
                .filter { (k, _) -> k.lowercase(Locale.getDefault()) != "host" }
        )

        if (uri.startsWith(API_GRAPH_URI_PREFIX)) {
            // GraphQL calls get an origin of the original host when it contains the expected
            // domain, otherwise a localhost origin on port 7999.
            incomingHeaders["origin"] = listOf(
                when {
                    host.contains("webapp.example") -> host
                    else -> "http://localhost:7999"
                }
            )
        }

        val request = HttpRequestBuilder().apply {
            url(uriWithPrefix)
            method = when (call.request.httpMethod) {
                HttpMethod.Get -> HttpMethod.Get
                HttpMethod.Post -> HttpMethod.Post
                else -> error("Unsupported HTTP method used in request: ${call.request.httpMethod}")
            }
            headers {
                incomingHeaders.forEach { (name, values) ->
                    appendAll(name, values)
                }
            }
        }

        // A body is copied only when the request carries a content type. The branch order matters:
        // a GraphQL JSON POST takes the text branch, not the byte branch, and a POST matching none
        // of the three is forwarded without a body.
        if (call.request.httpMethod == HttpMethod.Post) {
            request.apply {
                call.request.contentType()?.let { contentTypeAsString ->
                    when {
                        isFormUrlEncoded -> {
                            // query already holds the re-encoded form text built above.
                            setBody(
                                TextContent(
                                    text = query,
                                    contentType = contentTypeAsString
                                )
                            )
                        }
                        uri.startsWith(API_GRAPH_URI_PREFIX) -> {
                            setBody(
                                TextContent(
                                    text = call.receive<String>(),
                                    contentType = contentTypeAsString
                                )
                            )
                        }
                        isMultiPartOrZip -> {
                            setBody(
                                ByteArrayContent(
                                    bytes = call.receive<ByteArray>(),
                                    contentType = contentTypeAsString
                                )
                            )
                        }
                    }
                }
            }
        }

        // Do the actual request
        val res = httpClient.request(request)

        // Exceptions from the upstream call itself propagate out of this handler; only completed
        // replies reach handleResponse.
        handleResponse(call, res)
    }

    /**
     * Every "/AndroidLocalFile" is stripped and the rest URL-decoded, e.g.
     * "/AndroidLocalFile/a%20b.png" looks up "/a b.png". A null from AssetFiles.cachedFile answers
     * 403.
     */
    suspend fun handleAssetRequest(call: RoutingCall) {
        val pathToLocalFile = call.request.path().replace("/AndroidLocalFile", "").decodeURLPart()
        val file = AssetFiles.cachedFile(pathToLocalFile) ?: return call.respond(HttpStatusCode.Forbidden)

        // Content type guessed from the file path, blank when unknown
        val contentType = AssetFiles.mimeTypeOfPath(pathToLocalFile) ?: " "

        // The whole file is read into memory first; any failure while reading or responding is
        // logged and answered with 400.
        try {
            FileInputStream(file).use { inputStream ->
                val buffer = inputStream.readBytes()
                call.respondBytes(
                    bytes = buffer,
                    contentType = ContentType.parse(contentType),
                    status = HttpStatusCode.OK
                )
            }
        } catch (e: Exception) {
            ClientLogger.instance.reportError(
                msg = "Error handling asset request: ${e.message}",
                grouping = "HandleAssetRequestError",
                metricTags = mapOf("webServerType" to WebServerTypeMetricTag.KTOR.tagValue),
                level = Logger.Level.ERROR
            )
            call.respond(HttpStatusCode.BadRequest)
        }
    }

    /**
     * With useBundledAssets false, fetches the same path from the dev server; otherwise serves it
     * from the bundled asset folder, falling back to index.html for paths without an extension.
     */
    suspend fun handleFrontendRequest(call: RoutingCall) {
        val path = call.request.path()
        if (!useBundledAssets) {
            val configUrl = context.getString(R.string.config_seesaw_frontend_url)
            val frontendHost = configUrl.substringBefore("7999") + "3003"
            try {
                val resp = httpClient.request("$frontendHost$path") {
                    // Asks the dev server for a fresh copy on every fetch.
                    header("Cache-Control", "no-cache")
                    method = HttpMethod.Get
                }
                handleResponse(call, resp)
            } catch (e: Exception) {
                ClientLogger.instance.reportError(
                    msg = "Error serving asset: ${e.message}",
                    grouping = "HandleFrontEndRequestError",
                    metricTags = mapOf("webServerType" to WebServerTypeMetricTag.KTOR.tagValue),
                    level = Logger.Level.ERROR
                )
                // Only exceptions become 502 here; non-2xx replies are handled by handleResponse.
                call.respond(HttpStatusCode.BadGateway)
            }
        } else {
            val assetPath = "seesaw_webview$path"

            val stream = try {
                context.assets.open(assetPath)
            } catch (_: IOException) {
                val pathComponents = path.split("/")
                // A last segment containing a dot counts as a real file and gets 404. Paths like
                // "/" or "/home" end in a segment without a dot and fall through to index.html.
                if (pathComponents[pathComponents.size - 1].contains(".")) {
                    ClientLogger.instance.reportError(
                        msg = "Bundled frontend asset missing",
                        grouping = "HandleFrontEndRequestAssetMissingError",
                        metricTags = mapOf(
                            "filePath" to assetPath,
                            "webServerType" to WebServerTypeMetricTag.KTOR.tagValue,
                        ),
                        level = Logger.Level.ERROR
                    )

                    call.respond(HttpStatusCode.NotFound)
                    return
                }

                // Paths without a file extension fall back to the app's index page
                try {
                    context.assets.open("seesaw_webview/index.html")
                } catch (_: IOException) {
                    call.respond(HttpStatusCode.NotFound)
                    return
                }
            }

            // The MIME type comes from the requested path, not from index.html when that fallback
            // was opened.
            val mimeType = AssetFiles.mimeTypeOfPath(assetPath) ?: " "

            try {
                stream.use { inputStream ->
                    val responseBytes =
                        inputStream.readBytes()
                    call.respondBytes(
                        bytes = responseBytes,
                        contentType = ContentType.parse(mimeType),
                        status = HttpStatusCode.OK
                    )
                }
            } catch (e: Exception) {
                ClientLogger.instance.reportError(
                    msg = "Error handling frontend request: $e",
                    grouping = "HandleFrontEndRequestInputStreamError",
                    metricTags = mapOf("webServerType" to WebServerTypeMetricTag.KTOR.tagValue),
                    level = Logger.Level.ERROR
                )
                call.respond(HttpStatusCode.BadRequest)
            }
        }
    }

    /**
     * Forwards the buffered PUT body to the absolute URL in the url parameter, with the incoming
     * content type and every header except host, then relays the reply.
     */
    suspend fun handleUploadRequest(call: RoutingCall) {
        if (call.request.httpMethod !== HttpMethod.Put) {
            call.response.status(HttpStatusCode.MethodNotAllowed)
            call.respond("Method not allowed")
        } else {
            // Without a url parameter the client gets 400 and nothing is sent upstream.
            val urlString = call.parameters["url"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Missing url parameter")
                return
            }
            val imageData = call.receive<ByteArray>()
            val originalHeaders = LinkedHashMap(
                call.request.headers.toMap()
                    .filter { (k, _) -> k.lowercase(Locale.getDefault()) != "host" }
            )
            val resp = httpClient.request {
                url(urlString)
                headers {
                    originalHeaders.forEach { (name, values) ->
                        appendAll(name, values)
                    }
                }
                setBody(ByteArrayContent(imageData, call.request.contentType()))
                method = HttpMethod.Put
            }

            handleResponse(call, resp)
        }
    }

    /**
     * Relays an upstream reply. A non-2xx status is logged and answered with the same status and a
     * short text in place of the upstream body. A 2xx body is gunzipped when Content-Encoding is
     * gzip, then sent with the upstream status, its content type and its other headers.
     */
    private suspend fun handleResponse(call: ApplicationCall, response: HttpResponse) {
        val statusCode = HttpStatusCode.fromValue(response.status.value)

        if (!response.status.isSuccess()) {
            val errorMessage = "Response was not successful - Status Code: ${response.status}"

            ClientLogger.instance.reportError(
                msg = errorMessage,
                grouping = "HandleResponseUnsuccessfulError",
                metricTags = mapOf(
                    "webServerType" to WebServerTypeMetricTag.KTOR.tagValue,
                    "responseInfo" to "${response.call}"
                ),
                level = Logger.Level.ERROR
            )

            call.response.status(statusCode)
            call.respond("Error: ${response.status.description}")
            return
        }

        val responseBytes = response.readRawBytes()
        // A missing Content-Encoding yields false from the nullable equals, so those bytes pass
        // through unchanged.
        val uncompressedBytes = if (!response.headers[HttpHeaders.ContentEncoding].equals("gzip", ignoreCase = true)) {
            responseBytes
        } else {
            try {
                GZIPInputStream(ByteArrayInputStream(responseBytes)).use { it.readBytes() }

            } catch (e: Exception) {
                ClientLogger.instance.reportError(
                    msg = "Failed to create GZip input stream: $e",
                    grouping = "HandleResponseGzipError",
                    metricTags = mapOf("webServerType" to WebServerTypeMetricTag.KTOR.tagValue),
                    level = Logger.Level.ERROR
                )
                // A corrupt gzip body becomes 400 rather than being passed on still compressed.
                call.respond(HttpStatusCode.BadRequest)
                return
            }
        }

        // Fallback when the upstream reply has no Content-Type.
        val contentType = response.headers[HttpHeaders.ContentType] ?: "application/x-unknown"

        // Copy every upstream header except the encoding and body framing, since the body is sent uncompressed
        response.headers.forEach { key, values ->
            if (!key.equals(HttpHeaders.ContentEncoding, ignoreCase = true) &&
                !key.equals(HttpHeaders.ContentLength, ignoreCase = true) &&
                !key.equals(HttpHeaders.TransferEncoding, ignoreCase = true) &&
                !key.equals(HttpHeaders.ContentType, ignoreCase = true)
            ) {
                // Passing false for safeOnly lets headers that the server would otherwise refuse
                // as unsafe be copied too.
                values.forEach { value ->
                    call.response.headers.append(key, value, false)
                }
            }
        }

        // ContentType.parse throws on a malformed upstream value, and that exception propagates
        // out of the handler.
        val contentTypeObject = ContentType.parse(contentType)
        call.respondBytes(
            bytes = uncompressedBytes,
            contentType = contentTypeObject,
            status = statusCode
        )
    }

    /**
     * useDevServer picks a random port from the current one; otherwise one of two fixed ports is
     * chosen by bundle id.
     */
    fun startServer(useDevServer: Boolean) {
        var preselectedServerPort =
            if (!useDevServer) {
                if (AppState.bundleId.contains("parent")) {
                    SECURE_WEB_SERVER_PRE_SELECTED_PORT_END
                } else {
                    SECURE_WEB_SERVER_PRE_SELECTED_PORT_START
                }
            } else {
                // Random port above the offset from the current port
                port + WEB_SERVER_PORT_OFFSET + (0..9999).random()
            }

        // start(wait = false) returns at once while the server keeps serving on Netty's threads.
        embeddedServer(Netty, port = preselectedServerPort, host = "127.0.0.1") {
            routing {
                // Any HEAD request is answered 200 without reaching a handler.
                head("*") {
                    call.respond(HttpStatusCode.OK, "OK")
                }
                get("/index.html") {
                    handleFrontendRequest(call)
                }
                get("/dist/{uri...}") {
                    handleFrontendRequest(call)
                }
                get("/js/{uri...}") {
                    handleFrontendRequest(call)
                }
                get("/css/{uri...}") {
                    handleFrontendRequest(call)
                }
                get("/fonts/{uri...}") {
                    handleFrontendRequest(call)
                }
                get("/images/{uri...}") {
                    handleFrontendRequest(call)
                }
                get("/AndroidLocalFile/{uri...}") {
                    handleAssetRequest(call)
                }
                put("/api/uploader") {
                    handleUploadRequest(call)
                }
                // All other GET and POST paths, including /api/debug/log and GraphQL paths, go to
                // the API proxy; PUT to any other path matches no route.
                post("/{uri...}") {
                    handleApiRequest(call)
                }
                get("/{uri...}") {
                    handleApiRequest(call)
                }
            }
        }.start(wait = false)

        port = preselectedServerPort
        // Other code builds URLs to this server from baseUrl, which names localhost while the
        // server binds 127.0.0.1.
        LocalServerAddress.baseUrl = "http://localhost:$port"
    }
}
