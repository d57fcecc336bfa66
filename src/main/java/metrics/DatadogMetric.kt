package metrics

import co.dordenia.gc_proto_dev.analytics.DatadogStatsDMetricSubmissionType

/** One metric as it is submitted: its kind, name, value and tags. */
class DatadogMetric(
    val type: DatadogStatsDMetricSubmissionType,
    val metricName: String,
    val value: String,
    val tags: Map<String, String>
)
