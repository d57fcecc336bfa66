/*
 * Fills a Javascript result payload from a saved file's path during construction: the mime type
 * comes from the file extension, the asset type from that mime type, and a thumbnail only for
 * videos.
 */
package co.dordenia.gc_proto_dev.handlers

import android.webkit.MimeTypeMap

import co.dordenia.gc_proto_dev.utils.AssetType

import d.a.a.a0 as UrlUtils
import d.a.a.j0.d_2 as FileUtils
import d.a.a.j0.g_2 as ThumbnailUtils

import e.c.f.w.b_2 as SerializedName

import java.io.IOException

import unnamed.JavascriptResultPayload

/**
 * Asset Javascript response.
 */
class SaveAssetResponse @Throws(IOException::class) constructor(filePath: String) : JavascriptResultPayload() {

  @SerializedName("assetUrl") lateinit var assetUrl: String
  @SerializedName("mimeType") lateinit var mimeType: String
  @SerializedName("type") lateinit var type: AssetType
  @SerializedName("thumbnailUrl") var thumbnailUrl: String? = null

  init {
    // Asset
    assetUrl = UrlUtils.i(filePath)

    // Mimetype
    val fileExtension = FileUtils.e(filePath)
    // There is no fallback here, so an unknown extension makes the constructor throw instead of
    // returning a half-filled response.
    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        ?: throw IOException("Could not determine mimetype from file path: $filePath")

    // Asset type
    type = FileUtils.c(mimeType)

    // Thumbnail url
    if (type == AssetType.video) {
      // Assets that are not videos leave thumbnailUrl null.
      val thumbnailPath = ThumbnailUtils.c(filePath)
      thumbnailUrl = UrlUtils.i(thumbnailPath)
    }
  }
}
