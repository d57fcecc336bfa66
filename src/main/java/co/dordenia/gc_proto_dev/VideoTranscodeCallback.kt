/*
 * Turns transcoding events into two callbacks. onDone passes the output path and the stored origin
 * to successCallback. onFailed builds a videoProcessing FileError with the message, MIME type and
 * attempted_transcode flag and passes it to errorCallback.
 */
package co.dordenia.gc_proto_dev

import co.dordenia.gc_proto_dev.handlers.FileError
import com.google.android.gms.internal.mlkit_vision_barcode.VideoTranscodeEvents

class VideoTranscodeCallback(private val successCallback: (videoPath: String, attachmentSource: AssetOrigin?) -> Unit, private val origin: AssetOrigin?, private val mimeType: String, private val errorCallback: (error: ParameterizedError) -> Unit): VideoTranscodeEvents() {

    override fun onStarted() {}
    override fun onDone(videoPath: String) {
        successCallback(videoPath, origin)
    }

    override fun onProgress(progressPercentage: Int) {}
    /**
     * A cancelled transcode, like one that is only started or progressing, calls neither callback.
     */
    override fun onCancelled() {}
    override fun onFailed(errorMessage: String?){
        val error =
            FileError.videoProcessing("Video transcoding failed", mapOf("error_message" to errorMessage))
        // Added after construction, these sit beside error_message in the same parameters map.
        error.parameters["mime_type"] = mimeType
        error.parameters["attempted_transcode"] = true
        errorCallback(error)
    }
}
