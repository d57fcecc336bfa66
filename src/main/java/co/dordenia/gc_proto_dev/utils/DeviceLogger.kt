package co.dordenia.gc_proto_dev.utils

/** The page's logToDevice: a debug entry in the client log. */
object DeviceLogger {
    fun log(message: String, type: String, context: Map<String, String>) =
        ClientLogger.log(message, type, context, Logger.Level.DEBUG)
}
