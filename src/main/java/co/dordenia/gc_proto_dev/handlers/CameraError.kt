/*
 * Collects camera errors as nested classes that do not extend their sealed parent. The cancel and
 * permission errors pass only a boolean flag to ParameterizedError. Processing failures pass a
 * debug message and parameters, and transcoding passes a message alone. Three cases are bare
 * Exceptions with no detail.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.ParameterizedError

import java.io.Serializable

sealed class CameraError {
    class userCancelled: ParameterizedError(true)
    class cameraNotDetected: Exception()
    class cameraPermissionDenied: ParameterizedError(true)
    class videoPermissionDenied: ParameterizedError(true)
    class photoProcessingFailed(debug_message: String, params: Map<String, Any?>): ParameterizedError(
        debug_message,
        params
    )
    class videoProcessingFailed(debug_message: String, params: Map<String, Any?>): ParameterizedError(
        debug_message,
        params
    )
    class videoTranscodingFailed(debug_message: String): ParameterizedError(debug_message)
    class unknownPhotoTakingError: Exception()
    class unknownQRCodeError: Exception()
}
