package co.dordenia.gc_proto_dev.utils

/** Reports errors to the client log. */
object ErrorReporter {
    fun reportError(logger: ClientLogger, description: String, errorType: String, params: Map<String, Any?>) =
        logger.log(description, errorType, params, Logger.Level.ERROR)

    fun builtInReportError(description: String, errorType: String, params: Map<String, Any?>) =
        reportError(ClientLogger, description, errorType, params)
}
