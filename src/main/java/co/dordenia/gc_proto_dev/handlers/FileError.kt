/*
 * Gathers file-handling errors as nested classes of a sealed class that none of them extend. Six
 * simple failures are plain Exceptions with no detail. The four processing errors and
 * unexpectedError carry a debug message and a parameter map. Three errors build a one-entry map
 * from their single argument, and two pass only a flag.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.ParameterizedError

import java.io.Serializable

sealed class FileError {
    class userCancelled: Exception()
    class missingLocalAssetURL: Exception()
    class invalidAssetRequest: Exception()
    class missingUploadURL: Exception()
    class noFileAppFound: Exception()
    class assetUploadFailure: Exception()
    class imageProcessing(
        debug_message: String,
        params: Map<String, Any?>
    ): ParameterizedError(debug_message, params)
    class audioProcessing(
        debug_message: String,
        params: Map<String, Any?>
    ): ParameterizedError(debug_message, params)
    class videoProcessing(
        debug_message: String,
        params: Map<String, Any?>
    ): ParameterizedError(debug_message, params)
    class pdfProcessing(
        debug_message: String,
        params: Map<String, Any?>
    ): ParameterizedError(debug_message, params)
    class invalidDocumentPickerAssets(type: String): ParameterizedError(mapOf("file_types" to type))
    class permissionDenied: ParameterizedError(true)
    class unexpectedError(debug_message: String, params: Map<String, Any?>): ParameterizedError(
        debug_message,
        params
    )
    class unsupportedDataURLMimeType(type: String): ParameterizedError(mapOf("asset_type" to type))
    /**
     * count stays an Int in the map, so 12 is kept as a number, not the text "12".
     */
    class tooManyItems(count: Int): ParameterizedError(mapOf("count" to count))
    class itemDownloadFailed: ParameterizedError(true)
}
