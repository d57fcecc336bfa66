/*
 * Describes a local media file as a JavaScript result payload whose JSON names are fixed through
 * Gson annotations, with all values filled in by the constructor from a file path. URL, MIME type,
 * size and display name come from the path. For video it grabs an early frame, writes a scaled PNG
 * into the cache and wraps that PNG as a nested thumbnail response. For audio or video with a
 * Context it also reads the duration in seconds. Frame failures throw IOException, while duration
 * failures leave duration null.
 */
package co.dordenia.gc_proto_dev

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import co.dordenia.gc_proto_dev.utils.AssetType

import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.android.gms.internal.mlkit_vision_barcode.AssetFiles
import com.google.android.gms.internal.mlkit_vision_barcode.LocalServerAddress
import com.google.gson.annotations.SerializedName

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * assetOrigin only changes the file name and thumbnail origin; context is only used for duration,
 * so without it duration stays null.
 */
open class AssetDataResponse (filePath: String, assetOrigin: AssetOrigin? = null, context: Context? = null) :
    JavascriptResultPayload() {

    @SerializedName("assetUrl")
    var assetUrl: String

    @SerializedName("mimeType")
    var mimeType: String

    @SerializedName("fileSize")
    var fileSize: Long

    @SerializedName("fileName")
    var fileName: String

    @SerializedName("thumbnail")
    var thumbnail: AssetDataResponse? = null

    @SerializedName("duration")
    var duration: Float? = null

    @SerializedName("tags")
    var tags: String

    init {
        // filePath is appended as is, so an absolute path such as "/data/x.mp4" gives baseUrl +
        // "/AndroidLocalFile/data/x.mp4".
        assetUrl = LocalServerAddress.baseUrl + "/AndroidLocalFile" + filePath
        mimeType = AssetFiles.mimeTypeOfPath(filePath) ?: "application/octet-stream" // Default to unknown type
        // File.length returns 0 for a missing file, so the size alone does not reveal that the
        // file is absent.
        fileSize = File(filePath).length()
        // With an origin the name comes from the origin's snake-case text and the path's
        // extension, e.g. videoUpload gives "android_video_upload." followed by the extension.
        fileName = if (assetOrigin != null) {
            val extension = AssetFiles.extension(filePath)
            "android_${assetOrigin}.$extension"
        } else {
            // Without an origin, the text after the last slash is used, or the whole path if it
            // has no slash.
            val index = filePath.lastIndexOf("/")
            if (index != -1) {
                filePath.substring(index + 1)
            } else {
                filePath
            }
        }
        val assetType = AssetFiles.assetType(mimeType)
        if (assetType == AssetType.video) {
            // Thumbnails go into a dedicated cache subdirectory; if it is missing and cannot be
            // created, they go straight into the cache root.
            val temporaryPath = run {
                val cacheDir = AppState.context.cacheDir
                var temporaryDir = File(cacheDir, "AcmeTemporaryAssets")
                if (!temporaryDir.exists()) {
                    if (!temporaryDir.mkdir()) {
                        // If we cannot create the dir, fall back to the cache root
                        temporaryDir = AppState.context.cacheDir
                    }
                }
                temporaryDir.absolutePath
            }
            var previewImage: Bitmap? = null
            run {
                var retriever1: MediaMetadataRetriever? = null
                try {
                    retriever1 = MediaMetadataRetriever()
                    retriever1.setDataSource(filePath)
                    // The time is in microseconds, so 1 with OPTION_CLOSEST asks for the frame
                    // nearest the very start of the video.
                    previewImage =
                        retriever1.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST)
                } catch (ex: Exception) {
                    // Any retriever failure becomes an IOException that keeps only the message,
                    // and the finally block still releases the retriever.
                    throw IOException(ex.message)
                } finally {
                    retriever1?.release()
                }
            }
            if (previewImage != null) {
                // Create a temporary file path
                val temporaryFileName =
                    "$temporaryPath${File.separator}${UUID.randomUUID()}.png"
                AssetFiles.writeBitmap(
                    AssetFiles.scaledDown(previewImage!!),
                    temporaryFileName,
                    Bitmap.CompressFormat.PNG,
                    100
                )
                // Only the three video origins have thumbnail counterparts; any other origin, or
                // none, gives the thumbnail a plain file name.
                val thumbnailAssetOrigin = when (assetOrigin) {
                    AssetOrigin.videoRecording -> AssetOrigin.videoRecordingThumbnail
                    AssetOrigin.screenRecording -> AssetOrigin.screenRecordingThumbnail
                    AssetOrigin.videoUpload -> AssetOrigin.videoUploadThumbnail
                    else -> null
                }
                // No context is passed, so the nested response never reads a duration.
                thumbnail = AssetDataResponse(
                    temporaryFileName, thumbnailAssetOrigin
                )

                // Replaces the PNG file length with the in-memory byte count of the unscaled
                // frame.
                thumbnail!!.fileSize = previewImage!!.byteCount.toLong()
            } else {
                throw IOException("Failed to generate video thumbnail")
            }
        }

        if (context != null && (assetType == AssetType.video || assetType == AssetType.audio)) {
            var duration: Float? = null
            var mediaMetadataRetriever: MediaMetadataRetriever? = null
            try {
                mediaMetadataRetriever = MediaMetadataRetriever()
                mediaMetadataRetriever.setDataSource(context, Uri.fromFile(File(filePath)))
                // The metadata value is in milliseconds, so "12500" becomes 12.5 seconds; a
                // missing key or unparsable text leaves duration null.
                duration =
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toFloat()
                        ?.div(1000.0F)
            } catch (ex: Exception) {
                // Ignore
            } finally {
                mediaMetadataRetriever?.release()
            }
            this.duration = duration
        }

        val tagList: MutableList<String> = mutableListOf()
        this.tags = tagList.joinToString(separator = ",")

    }
}
