/*
 * Logger.log forwards the message, grouping, params and level to ClientLogger, defaulting to empty
 * params and the INFO level.
 */
package co.dordenia.gc_proto_dev.utils

/**
 * logging framework for client side error logging
 */
class Logger {

    enum class Level(val value: String) {
        INFO("info"),
        WARNING("warning"),
        ERROR("error"),
        DEBUG("debug");
    }

    companion object {
        fun log(message: String, grouping: String, params: Map<String, Any?> = emptyMap(), level: Level = Level.INFO) =
            ClientLogger.log(message, grouping, params, level)
    }
}
