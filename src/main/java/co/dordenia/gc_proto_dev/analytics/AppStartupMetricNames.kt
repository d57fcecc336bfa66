/*
 * Names the three startup duration metrics. Each metricName spans two consecutive milestones:
 * begin, web server will start, web server started and app load finished.
 */
package co.dordenia.gc_proto_dev.analytics

enum class AppStartupMetricNames (val metricName: String) {
    BEGIN_TO_WEBSERVER_WILL_START_DURATION(metricName = "appstartup.begin.to.webserver.willstart.duration"),
    WEBSERVER_STARTUP_DURATION(metricName = "appstartup.webserver.willstart.to.started.duration"),
    WEBSERVER_STARTED_TO_APP_LOADED_DURATION(metricName = "appstartup.webserver.started.to.appload.finished.duration")
}
