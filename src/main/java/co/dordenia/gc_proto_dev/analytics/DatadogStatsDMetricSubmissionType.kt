/*
 * Lists the kinds of metric submission; serialization writes these lowercase names exactly as
 * declared.
 */
package co.dordenia.gc_proto_dev.analytics

import kotlinx.serialization.Serializable

@Serializable
enum class DatadogStatsDMetricSubmissionType {
    increment,
    decrement,
    distribution,
    gauge,
    timing
}
