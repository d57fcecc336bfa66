/*
 * Runs an embedded NanoHTTPD server that answers a web view's requests by path prefix. API,
 * GraphQL, page, activity and some static paths go through proxyRequest, which builds an OkHttp
 * request to the upstream host and sends it with HttpCalls.execute. toServerResponse turns the
 * upstream reply back into a NanoHTTPD response. PUT /upload forwards the stored request body to
 * the URL in its url parameter, and /AndroidLocalFile serves files found by AssetFiles. Any other
 * path goes to a local dev server or to bundled assets, chosen by serveFromAssets; context must be
 * set before those two branches run.
 */
package co.dordenia.gc_proto_dev

import android.content.Context
import android.net.Uri
import app.util.TaggedValue
import app.util.findValueIgnoreCase
import co.dordenia.gc_proto_dev.utils.ClientLogger
import co.dordenia.gc_proto_dev.utils.ErrorReporter
import com.google.android.gms.internal.mlkit_vision_barcode.EmptyResponses
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.android.gms.internal.mlkit_vision_barcode.AssetFiles
import com.squareup.okhttp.CacheControl
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import com.squareup.okhttp.internal.http.RealResponseBody
import okio.GzipSource
import okio.buffer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import kotlin.math.min

/**
 * The constructor's port goes to NanoHTTPD; the port property below is a separate field that
 * starts at 0 and is never set from it here.
 */
class LocalWebServer(port: Int) : NanoHTTPD(port) {
    /**
     * Reading this before it is assigned throws, and serve reads it for every path that matches
     * none of the proxied, upload or local-file prefixes.
     */
    lateinit var context: Context
    /**
     * False forwards unmatched paths to the dev server on port 3003; true serves them from the
     * packaged assets.
     */
    var serveFromAssets = false
    var port = 0

    companion object {
        var unsetValue = -1


        /**
         * Forwards one session upstream and returns its reply. GET requests and most POST requests
         * get AppState.clientQuery added to their query. POST bodies are rebuilt by kind:
         * url-encoded forms from the form text, GraphQL from the parsed postData, and zip,
         * multipart or JSON by copying the raw bytes.
         */
        fun proxyRequest(session: NanoHTTPD.IHTTPSession): Response {
            // Spaces are escaped so the path stays a valid URL once it is joined to the base; no
            // other characters are escaped.
            val path = session.uri.toString().replace(" ", "%20")
            val silkBaseUrl = AppState.apiHost
            val proxyGqlRequest = path.startsWith("/ss2_gql")
            // GraphQL paths go to a separate API host chosen from apiHost. For example, a local
            // apiHost with :7999 becomes the same host on 8000; a few listed test hosts map to
            // their own API host, and any other host maps to a default one.
            val baseUrlM = if (proxyGqlRequest) {
                if (silkBaseUrl.contains(":7999")) {
                    silkBaseUrl.replace("7999", "8000")
                } else if (listOf("https://latest.classroom.example", "https://qa.classroom.example", "https://schoolsqa.classroom.example").contains(silkBaseUrl)) {
                    "https://reloaded-api.latest.classroom.example"
                } else if (listOf("https://beta.classroom.example").contains(silkBaseUrl)) {
                    "https://reloaded-api.beta.classroom.example"
                } else {
                    "https://reloaded-api.classroom.example"
                }
            } else {
                silkBaseUrl
            }

            if (AppState.buildMode != BuildMode.Release) {
                // outside release builds, requests to /api/debug/log are handed to the client logger
                if (path.startsWith("/api/debug/log")) {
                    // Logging here is only a side effect, and the log request is still proxied
                    // upstream below.
                    val uriQuery = parseProxyRequestQuery(session.queryParameterString ?: "")

                    val msg = uriQuery["msg"] as? String

                    // only log msg's that aren't null
                    listOf(msg).firstNotNullOfOrNull { it }?.let {
                        // The type defaults to client_debug, and the whole decoded query,
                        // including msg and type, is passed along as extra data.
                        val errorType = uriQuery["type"] as? String ?: "client_debug"

                        ClientLogger.log(it, errorType, uriQuery)
                    }
                }
            }

            // The content-type check is a substring match, so a header such as one with a charset
            // parameter still counts as a form.
            val requestHasUrlEncodedFormData: Boolean = !proxyGqlRequest && session.method === NanoHTTPD.Method.POST && (session.headers["content-type"] != null && session.headers["content-type"]!!.contains("application/x-www-form-urlencoded"))
            // JSON GraphQL requests also count as binary here, but the body builder checks the
            // GraphQL case first.
            val requestIsBinaryData: Boolean = session.method === NanoHTTPD.Method.POST && (session.headers["content-type"] != null && session.headers["content-type"]!!.let { it.contains("application/zip") || it.contains("multipart/form-data") || it.contains("application/json") })
            // For url-encoded forms, NanoHTTPD's parseBody decodes the body and keeps the raw form
            // text as queryParameterString, which is later sent as the POST body.
            if (session.method === NanoHTTPD.Method.POST && !proxyGqlRequest && !requestIsBinaryData) {
                val data = HashMap<String?, String?>()
                session.parseBody(data)
            }

            // NanoHTTPD leaves the query string null when the url has none
            val queryParameterString = session.queryParameterString ?: ""

            // Build the upstream url from the base url, the path and the query
            val uri = baseUrlM + path +
                    if (session.method === NanoHTTPD.Method.GET) {
                        // For example, query a=1 and clientQuery b=2 give ?a=1&b=2; with no query
                        // the result starts with ?&.
                        val queryParameterStringReducedTokenPermissions = "$queryParameterString&${AppState.clientQuery}"
                        "?$queryParameterStringReducedTokenPermissions"
                    } else if (session.method === NanoHTTPD.Method.POST) {
                        // Form posts keep their own fields for the body, so only clientQuery goes
                        // into the URL; methods other than GET and POST get no query at all.
                        if (!requestHasUrlEncodedFormData) {
                            val queryParameterStringReducedTokenPermissions = "$queryParameterString&${AppState.clientQuery}"
                            "?$queryParameterStringReducedTokenPermissions"
                        } else {
                            "?${AppState.clientQuery}"
                        }
                    } else {
                        ""
                    }

            // Copy the session headers without the host header
            val mappedHeaders = session.headers
                    .filterKeys { it.lowercase(Locale.getDefault()) != "host" }
                    .toMutableMap()
            if (proxyGqlRequest) {
                // GraphQL requests get an origin equal to apiHost when it is in the same domain,
                // and otherwise the local dev origin on port 7999.
                mappedHeaders["origin"] = if (silkBaseUrl.contains("classroom.example")) silkBaseUrl else "http://localhost:7999"
            }

            // The converted headers feed both the request and the content-type lookup below.
            val fuelHttpHeaders = TaggedValue.ofHeaders(mappedHeaders)

            val httpUrl: Request.Builder = Request.Builder().url(uri)
            httpUrl.headers(fuelHttpHeaders)

            // Disable caching
            val cacheControl = CacheControl.Builder().noCache()
            httpUrl.cacheControl(cacheControl.build())

            if (session.method === NanoHTTPD.Method.POST) {
                val requestContentTypeHeader = fuelHttpHeaders.findValueIgnoreCase("content-type")

                // A missing or empty content type leaves this null, and then no body is built from
                // the session.
                val requestContentType = if (requestContentTypeHeader.isNullOrEmpty()) null else MediaType.parse(requestContentTypeHeader)

                // Build the request body according to the kind of request
                val data: RequestBody? =
                        if (requestContentType == null) {
                            null
                        } else if (requestHasUrlEncodedFormData) {
                            RequestBody.create(requestContentType, queryParameterString)
                        } else if (proxyGqlRequest) {
                            val dataMap = HashMap<String?, String?>()
                            // NanoHTTPD puts a non-form body's text under postData, which becomes
                            // the upstream body.
                            session.parseBody(dataMap)
                            RequestBody.create(requestContentType, dataMap["postData"])
                        } else if (requestIsBinaryData) {
                            // Reads at most content-length bytes, 512 at a time; for example, 1300
                            // bytes take reads of 512, 512 and 276. Without the header the limit
                            // is 512 bytes, and the loop ends early once read returns -1.
                            var len = session.headers["content-length"]?.toLong() ?: 512L
                            val buf = ByteArray(512)
                            var rlen = 0
                            val inputStream = session.inputStream
                            val byteStream = ByteArrayOutputStream()
                            val out = DataOutputStream(byteStream)
                            while (rlen >= 0 && len > 0) {
                                val toRead = min(len, 512L).toInt()
                                rlen = inputStream.read(buf, 0, toRead)
                                val readBytes = rlen.toLong()
                                len -= readBytes
                                if (readBytes > 0) {
                                    out.write(buf, 0, rlen)
                                }
                            }
                            val binPostBody = byteStream.toByteArray()
                            RequestBody.create(requestContentType, binPostBody)
                        } else {
                            null
                        }

                // OkHttp requires a body for POST, so when none was built an empty body with the
                // same content type is sent.
                httpUrl.method(NanoHTTPD.Method.POST.toString(), data ?: RequestBody.create(requestContentType, ByteArray(0)))
            }

            val request = httpUrl.build()

            val res = HttpCalls.execute(request)
            val text = toServerResponse(res)
            return text
        }

        // Decodes the key=value pairs of a query string
        private fun parseProxyRequestQuery(query: String): HashMap<String, Any> {
            val params = HashMap<String, Any>()
            for (pair in query.split("&")) {
                val keyValue = pair.split("=")
                if (keyValue.size == 2) {
                    try {
                        params[URLDecoder.decode(keyValue.first(), "utf-8")] = URLDecoder.decode(keyValue.last(), "utf-8")
                    } catch (e: UnsupportedEncodingException) {
                        print(e.toString())
                    }
                }
            }
            return params
        }

        /**
         * Only 2xx replies keep their body and headers. Any other code closes the upstream body
         * and returns an empty response with the same status.
         */
        private fun toServerResponse(response: com.squareup.okhttp.Response): Response {
            val httpCode = response.code()
            // A code missing from Response.Status gets an ad-hoc status whose text is the code
            // followed by the upstream message.
            val httpCodeAsStatusEnum: Response.IStatus = Response.Status.lookup(httpCode) ?: object : Response.IStatus {
                override fun getDescription(): String = "$httpCode ${response.message() ?: ""}"
                override fun getRequestStatus(): Int = httpCode
            }
            if (httpCode in 200..299) {
                val responseHeaders = response.headers()
                val contentEncoding = responseHeaders.findValueIgnoreCase("Content-Encoding")

                // gzip-encoded bodies are unpacked before they are passed on
                val decompressedResult =
                        if (contentEncoding?.lowercase(Locale.ROOT) == "gzip") {
                            // GzipSource inflates while it reads, so the body is streamed instead
                            // of being held in memory.
                            RealResponseBody(responseHeaders, GzipSource(response.body().source()).buffer())

                        } else {
                            response.body()
                        }
                val content = decompressedResult.source()

                val contentTypeHeaderValue = responseHeaders.findValueIgnoreCase("Content-Type") ?: "application/x-unknown"

                val outputStream = content.inputStream()
                // A length of -1 makes NanoHTTPD send the stream with chunked transfer instead of
                // a fixed length.
                val responseWithStringBody = NanoHTTPD.newFixedLengthResponse(
                        httpCodeAsStatusEnum,
                        contentTypeHeaderValue,
                        outputStream,
                        -1
                )

                // Copy the upstream response headers, except content-encoding
                val keys: Iterable<String> = responseHeaders.names()
                // content-encoding is dropped because the body may already be inflated. names()
                // yields each name once, so only the value found by findValueIgnoreCase is copied
                // for a repeated header.
                keys.forEach { headerName ->
                    val s = headerName.lowercase(Locale.ROOT)
                    if (s != "content-encoding") {
                        responseWithStringBody.addHeader(headerName, responseHeaders.findValueIgnoreCase(headerName))
                    }
                }
                return responseWithStringBody
            }
            response.body().close()
            return NanoHTTPD.newFixedLengthResponse(httpCodeAsStatusEnum, null, null)
        }
    }

    override fun serve(httpSession: NanoHTTPD.IHTTPSession): Response {
        val uri: String? = Uri.parse(httpSession.uri).toString()

        // Prefixes are plain string prefixes, so a path like /apiX also goes to the proxy.
        return if (uri?.startsWith("/ss2_gql") == true) {
            proxyRequest(httpSession)
        } else if (uri?.startsWith("/api") == true) {
            proxyRequest(httpSession)
        } else if (uri?.startsWith("/pages") == true) {
            proxyRequest(httpSession)
        } else if (uri?.startsWith("/activities") == true) {
            proxyRequest(httpSession)
        } else if (uri?.startsWith("/dynassets") == true) {
            proxyRequest(httpSession)
        } else if (uri?.startsWith("/static/images") == true) {
            proxyRequest(httpSession)
        } else if (uri?.startsWith("/static/ios") == true) {
            proxyRequest(httpSession)
        } else if (uri?.startsWith("/static/ss") == true) {
            proxyRequest(httpSession)
        } else if (uri?.startsWith("/upload") == true) {
            // Only PUT is accepted, and any other method gets 400 without an upstream call.
            if (httpSession.method != NanoHTTPD.Method.PUT) {
                EmptyResponses.of(Response.Status.BAD_REQUEST)
            } else {
                val uploadUrl = httpSession.parameters["url"]?.get(0)
                if (uploadUrl != null) {

                    val map = HashMap<String?, String?>()
                    // For PUT, NanoHTTPD writes the body to a temporary file and stores its path
                    // under content, and the bytes are read back from that file.
                    httpSession.parseBody(map)

                    val data = map["content"]?.let {
                        File(it).readBytes()
                    } ?: return EmptyResponses.of(Response.Status.BAD_REQUEST)

                    val originalHeaders = httpSession.headers
                    // Copy the original headers without the host header
                    val mappedHttpHeaders = originalHeaders
                            .filterKeys { it.lowercase(Locale.getDefault()) != "host" }
                            .toMutableMap()

                    val requestHttpHeaders = TaggedValue.ofHeaders(mappedHttpHeaders)
                    val originalFileRequestHttpHeaders = Request.Builder().url(uploadUrl)
                    originalFileRequestHttpHeaders.headers(requestHttpHeaders)

                    // Disable caching
                    val cacheControl = CacheControl.Builder().noCache()
                    originalFileRequestHttpHeaders.cacheControl(cacheControl.build())

                    val contentType = requestHttpHeaders.findValueIgnoreCase("content-type")?.let { MediaType.parse(it) }

                    // A missing or unparseable content type gets 400 instead of being sent.
                    if (contentType == null) {
                        EmptyResponses.of(Response.Status.BAD_REQUEST)
                    } else {
                        val params: RequestBody = RequestBody.create(contentType, data)

                        // The PUT goes to uploadUrl itself, not to apiHost, carrying the original
                        // headers without host.
                        originalFileRequestHttpHeaders.method(NanoHTTPD.Method.PUT.toString(), params)

                        val request = originalFileRequestHttpHeaders.build()
                        val res = HttpCalls.execute(request)

                        val text = toServerResponse(res)
                        text
                    }
                } else {
                    EmptyResponses.of(Response.Status.BAD_REQUEST)
                }
            }
        } else if (uri?.startsWith("/AndroidLocalFile") == true) {
            // Every occurrence of /AndroidLocalFile is removed, not only the leading one.
            val replacedUri = httpSession.uri.toString().replace("/AndroidLocalFile", "")
            // A null from AssetFiles.cachedFile gets 403.
            val file = AssetFiles.cachedFile(replacedUri) ?: return EmptyResponses.of(Response.Status.FORBIDDEN)

            val type = AssetFiles.mimeTypeOfPath(replacedUri)
            val fileInputStream = FileInputStream(file)
            val stream = Response.Status.OK
            newFixedLengthResponse(stream, type, fileInputStream, -1)
        } else {
            val originalUriAsString = httpSession.uri.toString()
            return if (!serveFromAssets) {
                // Forward the request to the local dev server on port 3003
                val replacedLocalhost7999baseUrl = context.getString(R.string.baseUrl)
                        .substringBefore("7999") + "3003" + originalUriAsString

                val request = Request.Builder().url(replacedLocalhost7999baseUrl)

                val cacheControl = CacheControl.Builder().noCache()
                request.cacheControl(cacheControl.build())

                val newLocal3003Response = HttpCalls.execute(request.build())

                toServerResponse(newLocal3003Response)
            } else {
                // Serve the bundled frontend from the assets; paths without a file extension fall back to index.html
                var finalUri = "seesaw_webview${httpSession.uri}"

                return try {
                    val previewHtml: InputStream = context.assets.open(finalUri)
                    val type: String = AssetFiles.mimeTypeOfPath(finalUri)

                    val stream = Response.Status.OK
                    newFixedLengthResponse(stream, type, previewHtml, -1)

                } catch (e: IOException) {
                    val filename = httpSession.uri.split("/")
                    // A last segment with a dot is treated as a real file name, so its absence is
                    // reported and answered with 404. Paths like /classes/12, or paths ending in
                    // /, fall back to index.html.
                    if (filename[filename.count() - 1].contains(".")) {
                        ErrorReporter.reportError(
                                ClientLogger,
                                "Bundled frontend asset missing",
                                "AndroidOneAppLocalWebServer",
                                mapOf("filePath" to finalUri)
                        )
                        EmptyResponses.of(Response.Status.NOT_FOUND)
                    } else {
                        try {
                            // If index.html is missing as well, the answer is 404 and no error is
                            // reported.
                            val previewHtml: InputStream = context.assets.open("seesaw_webview/index.html")
                            val type: String = AssetFiles.mimeTypeOfPath("seesaw_webview/index.html")

                            val stream = Response.Status.OK
                            newFixedLengthResponse(stream, type, previewHtml, -1)

                        } catch (e: IOException) {
                            EmptyResponses.of(Response.Status.NOT_FOUND)
                        }
                    }
                }
            }
        }
    }
}
