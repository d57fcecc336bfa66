/*
 * Names the URL-loading metrics: two durations, from load start to navigation start to navigation
 * end, plus a failure count.
 */
package co.dordenia.gc_proto_dev.analytics

import kotlinx.serialization.Serializable

@Serializable
enum class LoadURLMetricNames(val metricName: String) {
    LOAD_TO_START_NAV_DURATION(metricName = "loadurl.loadstart.to.navstart.duration"),
    START_TO_END_NAV_DURATION(metricName = "loadurl.navstart.to.navend.duration"),
    LOAD_URL_FAILED("loadurl.failed")
}
