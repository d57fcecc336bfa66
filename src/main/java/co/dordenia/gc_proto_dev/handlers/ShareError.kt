/*
 * Groups share errors; unsupportedType puts the rejected type in its parameters map.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.ParameterizedError

sealed class ShareError {
    class malformedRequest: ParameterizedError(true)
    class unsupportedType(type: String): ParameterizedError(hashMapOf("type" to type))
}
