/*
 * Builds the Javascript result for a camera photo from its file path, and always reports the type
 * as image.
 */
package co.dordenia.gc_proto_dev.handlers

import android.webkit.MimeTypeMap

import d.a.a.a0 as UrlUtils

import e.c.f.w.b_2 as SerializedName

import unnamed.JavascriptResultPayload

/**
 * Camera photo Javascript response.
 */
class TakePhotoResponse(filePath: String) : JavascriptResultPayload() {

  @SerializedName("assetUrl") var assetUrl: String?
  @SerializedName("mimeType") var mimeType: String
  @SerializedName("type") val type = "image"

  init {
    assetUrl = UrlUtils.i(filePath)

    // The extension is the text after the last dot.
    val dotIndex = filePath.lastIndexOf(".")
    var fileExtension = if (dotIndex != -1) filePath.substring(dotIndex + 1) else ""
    // For example, shot.jpeg becomes jpg before the lookup, and if no mime type matches, mimeType
    // falls back to image/jpg.
    if (fileExtension.endsWith("jpeg")) {
      fileExtension = fileExtension.replace("jpeg", "jpg")
    }
    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension) ?: "image/jpg"
  }
}
