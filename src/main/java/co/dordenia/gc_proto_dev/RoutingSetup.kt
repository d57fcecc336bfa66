/*
 * Registers the Ktor HTTP routes that forward requests to KtorJavascriptWebserver handlers. Kind 0
 * adds the routes to a Routing block. Any other kind installs routing on an Application and runs a
 * kind 0 instance inside it, so the Application form is the entry point and the Routing form does
 * the work.
 */
package co.dordenia.gc_proto_dev

import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing

class RoutingSetup(val webserver: KtorJavascriptWebserver, val kind: Int) : (Any?) -> Unit {

    override operator fun invoke(msgAny: Any?) {
        when (this.kind) {
            0 -> {
                val msg = msgAny as Routing
                // Each {...} tailcard matches any remaining path under its prefix, and the handler
                // receives the whole call to read that path.
                msg.get("/ss2_gql/{...}") { webserver.handleGqlGet(call) }
                msg.post("/ss2_gql/{...}") { webserver.handleGqlPost(call) }
                msg.get("/api/{...}") { webserver.handleApiGet(call) }
                msg.post("/api/{...}") { webserver.handleApiPost(call) }
                msg.get("/pages/{...}") { webserver.handlePages(call) }
                msg.get("/activities/{...}") { webserver.handleActivities(call) }
                msg.get("/dynassets/{...}") { webserver.handleDynamicAssets(call) }
                msg.get("/static/images/{...}") { webserver.handleStaticImages(call) }
                msg.get("/static/ios/{...}") { webserver.handleStaticIos(call) }
                msg.get("/static/ss/{...}") { webserver.handleStaticSs(call) }
                msg.put("/upload") { webserver.handleUpload(call) }
                msg.get("/AndroidLocalFile/{...}") { webserver.handleAndroidLocalFile(call) }
                // Catch-all GET and POST routes; Ktor prefers the literal prefixes above, so only
                // requests those do not match arrive here.
                msg.get("/{...}") { webserver.handleFallbackGet(call) }
                msg.post("/{...}") { webserver.handleFallbackPost(call) }
            }else -> {
                val msg = msgAny as Application
                msg.routing{ RoutingSetup(webserver, 0).invoke(this) }
            }
        }
    }
}
