/*
 * Maps each audio transcode metric to its string name.
 */
package co.dordenia.gc_proto_dev.utils

enum class AudioTranscodeMetricNames(val metricName: String?) {
    COUNT("transcode.audio.native.count"),
}
