package co.dordenia.gc_proto_dev.utils

import android.util.Log
import java.io.Serializable
import metrics.DatadogMetric

/**
 * The client log: entries and metrics are kept in memory (read back by the debug namespace's
 * getLogs) and written to the device log.
 */
object ClientLogger {
    val logs: MutableList<Map<String, Serializable>> = mutableListOf()

    val logger: ClientLogger get() = this
    val instance: ClientLogger get() = this

    fun log(message: String, type: String, params: Map<String, Any?> = emptyMap(), level: Logger.Level = Logger.Level.INFO) {
        Log.println(if (level == Logger.Level.ERROR) Log.ERROR else Log.INFO, type, "$message $params")
        synchronized(logs) {
            logs.add(hashMapOf("message" to message, "type" to type, "level" to level.value, "params" to HashMap(params.mapValues { it.value.toString() }), "timestamp" to System.currentTimeMillis()))
        }
    }

    fun report(message: String, type: String, params: Map<String, Any?>) = log(message, type, params)

    fun reportError(msg: String, grouping: String, metricTags: Map<String, Any?>, level: Logger.Level) = log(msg, grouping, metricTags, level)

    fun submit(metric: DatadogMetric) = log(metric.value, metric.metricName, metric.tags + ("submission" to metric.type.name))
}
