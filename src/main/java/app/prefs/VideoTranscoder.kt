package app.prefs

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.google.android.gms.internal.mlkit_vision_barcode.AssetFiles
import com.google.android.gms.internal.mlkit_vision_barcode.VideoTranscodeEvents
import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.TransformationListener
import com.linkedin.android.litr.analytics.TrackTransformationInfo
import java.util.UUID

/** Re-encodes a video as H.264 MP4 of at most 1280 pixels on its longer side, with LiTr. */
class VideoTranscoder(private val context: Context, private val listener: VideoTranscodeEvents) {

    fun transcode(uri: Uri) {
        val outputPath = try {
            AssetFiles.newTemporaryPath("video/mp4")
        } catch (e: IllegalArgumentException) {
            listener.onFailed(e.message)
            return
        }
        val format = try {
            targetFormat(uri)
        } catch (e: RuntimeException) {
            listener.onFailed(e.message)
            return
        }
        val transformer = MediaTransformer(context.applicationContext)
        transformer.transform(
            UUID.randomUUID().toString(), uri, outputPath, format, null,
            object : TransformationListener {
                override fun onStarted(id: String) = listener.onStarted()
                override fun onProgress(id: String, progress: Float) = listener.onProgress((progress * 100).toInt())
                override fun onCompleted(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
                    transformer.release()
                    listener.onDone(outputPath)
                }
                override fun onCancelled(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
                    transformer.release()
                    listener.onCancelled()
                }
                override fun onError(id: String, cause: Throwable?, trackTransformationInfos: List<TrackTransformationInfo>?) {
                    transformer.release()
                    listener.onFailed(cause?.message ?: "Video transcoding failed")
                }
            },
            null
        )
    }

    private fun targetFormat(uri: Uri): MediaFormat {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            var width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 1280
            var height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 720
            val longer = maxOf(width, height)
            if (longer > 1280) {
                width = width * 1280 / longer / 2 * 2
                height = height * 1280 / longer / 2 * 2
            }
            return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, 5_000_000)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3)
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            }
        } finally {
            retriever.release()
        }
    }
}
