/*
 * Defines debug-bridge errors as nested ParameterizedError classes. invalidApiHost passes its host
 * and a skip_logging flag as its map, while illegalActionInReleaseBuild passes only a debug
 * message.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.ParameterizedError

sealed class DebugError {
    class invalidLogMessage: ParameterizedError(true)
    class invalidOperationForLocalFrontend: ParameterizedError(true)
    class invalidApiHost(host: String): ParameterizedError(mapOf(
        "host" to host,
        "skip_logging" to true
    )
    )
    class gradleNotSetToLocal: ParameterizedError(true)
    class illegalActionInReleaseBuild(debug_message: String): ParameterizedError(debug_message)
}
