package co.dordenia.gc_proto_dev.metrics

import co.dordenia.gc_proto_dev.analytics.WebServerTypeMetricTag
import kotlin.time.TimeSource

/** Marks taken while the app starts, sent as metrics once the page is ready. */
class StartupTimings {
    var launchMark: TimeSource.Monotonic.ValueTimeMark? = null
    var webServerType = WebServerTypeMetricTag.UNKNOWN
    var appStart: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
    var webServerWillStart: TimeSource.Monotonic.ValueTimeMark? = null
    var webServerStarted: TimeSource.Monotonic.ValueTimeMark? = null
    var webServerStart: TimeSource.Monotonic.ValueTimeMark? = null
    var serverType = WebServerTypeMetricTag.UNKNOWN
}
