/*
 * Tags a metric with the web server type; TAG_NAME is the tag key and each entry's tagValue is its
 * value.
 */
package co.dordenia.gc_proto_dev.analytics

import kotlinx.serialization.Serializable

@Serializable
enum class WebServerTypeMetricTag (val tagValue: String) {
    NANO_HTTPD(tagValue = "nanohttpd"),
    KTOR(tagValue = "ktor"),
    UNKNOWN("unknown");

    companion object {
        const val TAG_NAME = "webserver_type"
    }
}
