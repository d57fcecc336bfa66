package metrics

import co.dordenia.gc_proto_dev.analytics.DatadogStatsDMetricSubmissionType
import co.dordenia.gc_proto_dev.analytics.LoadURLMetricNames
import co.dordenia.gc_proto_dev.analytics.WebServerTypeMetricTag
import co.dordenia.gc_proto_dev.utils.ClientLogger
import kotlin.time.TimeSource

/** Times one page load: loadUrl (startTime), navigation start (navigationStart) and its end (pageFinished). */
class PageLoadTracker {
    var url: String? = null
    var webServerType = WebServerTypeMetricTag.UNKNOWN
    var startTime: TimeSource.Monotonic.ValueTimeMark? = null
    var navigationStart: TimeSource.Monotonic.ValueTimeMark? = null

    /** Submits the load's durations when it succeeded, else a failure count. */
    fun pageFinished(finishedUrl: String?, succeeded: Boolean) {
        val tags = mapOf(WebServerTypeMetricTag.TAG_NAME to webServerType.tagValue, "platform" to "android")
        if (!succeeded) {
            ClientLogger.instance.submit(DatadogMetric(DatadogStatsDMetricSubmissionType.increment, LoadURLMetricNames.LOAD_URL_FAILED.metricName, "1", tags + ("url" to finishedUrl.toString())))
            return
        }
        val start = startTime ?: return
        val navStart = navigationStart ?: return
        ClientLogger.instance.submit(DatadogMetric(DatadogStatsDMetricSubmissionType.timing, LoadURLMetricNames.LOAD_TO_START_NAV_DURATION.metricName, (navStart - start).inWholeMilliseconds.toString(), tags))
        ClientLogger.instance.submit(DatadogMetric(DatadogStatsDMetricSubmissionType.timing, LoadURLMetricNames.START_TO_END_NAV_DURATION.metricName, navStart.elapsedNow().inWholeMilliseconds.toString(), tags))
    }
}
