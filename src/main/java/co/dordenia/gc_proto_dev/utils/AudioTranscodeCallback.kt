package co.dordenia.gc_proto_dev.utils

import android.util.Log
import co.dordenia.gc_proto_dev.AssetOrigin
import com.google.common.reflect.x_2
import java.io.File

/**
 * The end of a WAV to MP3 transcode: hands on the MP3, or the original file when the transcode
 * failed, and logs the telemetry.
 */
class AudioTranscodeCallback(
    private val inputFile: File,
    private val startTime: Long,
    private val outputPath: String,
    private val telemetry: HashMap<String, Any>,
    private val originalFileSize: Long,
    private val callbackData: x_2
) : K0.b_2 {
    override fun apply(executionId: Long, returnCode: Int) {
        telemetry["transcoding_duration"] = System.currentTimeMillis() - startTime
        telemetry["return_code"] = returnCode
        val output = File(outputPath)
        val succeeded = returnCode == 0 && output.length() > 0
        if (succeeded) {
            telemetry["transcoded_file_size_bytes"] = output.length()
            telemetry["size_ratio"] = output.length().toDouble() / originalFileSize
        }
        Log.d("androidAudioTranscoding", telemetry.toString())
        ClientLogger.log(AudioTranscodeMetricNames.COUNT.metricName ?: "", "androidAudioTranscoding", telemetry)
        @Suppress("UNCHECKED_CAST")
        val callback = callbackData.c as (String, AssetOrigin?) -> Unit
        callback(if (succeeded) outputPath else inputFile.absolutePath, callbackData.e as AssetOrigin?)
    }
}
