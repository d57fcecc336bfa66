/*
 * Stand-ins for the hosts the web-shell's local web servers proxy to, on 127.0.0.1 where the string
 * resources point: the frontend dev server (port 3003), which serves the files under
 * stubs/upstream/frontend by their path, and the API host (port 7999, GraphQL on 8000), which answers
 * each request with a JSON echo of its method, path, query, headers and body (gzipped when the request
 * accepts gzip). A port that is already taken is left to the stand-in another run started there.
 */
package upstream

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.zip.GZIPOutputStream

object WebShellUpstreams {
    const val FRONTEND_PORT = 3003
    const val API_PORT = 7999
    const val GRAPHQL_PORT = 8000

    private val frontendFiles = File("stubs/upstream/frontend")

    /** Starts the three stand-ins; each one runs until the process ends. */
    @JvmStatic
    fun start() {
        listen(FRONTEND_PORT, ::serveFile)
        listen(API_PORT, ::echo)
        listen(GRAPHQL_PORT, ::echo)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("frontend http://127.0.0.1:$FRONTEND_PORT, API http://127.0.0.1:$API_PORT, GraphQL http://127.0.0.1:$GRAPHQL_PORT")
    }

    private fun listen(port: Int, handler: (HttpExchange) -> Unit) {
        try {
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { exchange -> exchange.use(handler) }
                start()
            }
        } catch (e: BindException) {
            // another run's stand-in answers on this port
        }
    }

    private fun serveFile(exchange: HttpExchange) {
        val file = File(frontendFiles, exchange.requestURI.path)
        if (!file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        send(exchange, file.readBytes())
    }

    private fun echo(exchange: HttpExchange) {
        val request = mapOf(
            "method" to exchange.requestMethod,
            "path" to exchange.requestURI.rawPath,
            "query" to exchange.requestURI.rawQuery,
            "headers" to exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.joinToString(",") },
            "body" to String(exchange.requestBody.readBytes())
        )
        exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, GsonBuilder().disableHtmlEscaping().create().toJson(request).toByteArray())
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        var bytes = body
        if (exchange.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true) {
            bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
        }
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
