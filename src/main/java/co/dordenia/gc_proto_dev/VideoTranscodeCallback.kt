package co.dordenia.gc_proto_dev

import co.dordenia.gc_proto_dev.handlers.FileError
import com.google.android.gms.internal.mlkit_vision_barcode.f6_2

class VideoTranscodeCallback(private val successCallback: (videoPath: String, attachmentSource: AssetOrigin?) -> Unit, private val origin: AssetOrigin?, private val mimeType: String, private val errorCallback: (error: ParameterizedError) -> Unit): f6_2() {

    override fun c() {}
    override fun d(videoPath: String) {
        successCallback(videoPath, origin)
    }

    override fun e(progressPercentage: Int) {}
    override fun a() {}
    override fun b(errorMessage: String?){
        val error =
            FileError.videoProcessing("Video transcoding failed", mapOf("error_message" to errorMessage))
        error.parameters["mime_type"] = mimeType
        error.parameters["attempted_transcode"] = true
        errorCallback(error)
    }
}
