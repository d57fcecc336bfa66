/*
 * Groups push errors; two are ParameterizedError types and noPushToken is a plain exception.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.ParameterizedError

sealed class PushError {
    class noPlayServices: ParameterizedError(true)
    class noFirebaseServices: ParameterizedError(true)
    class noPushToken: Exception()
}
