/*
 * Builds the Javascript result for a recorded video by passing the video path and its separate
 * thumbnail path through UrlUtils.i, and always reports the type as video.
 */
package co.dordenia.gc_proto_dev.handlers

import d.a.a.a0 as UrlUtils

import e.c.f.w.b_2 as SerializedName

import unnamed.JavascriptResultPayload

/**
 * Camera video Javascript response.
 */
class TakeVideoResponse(videoPath: String, thumbnailPath: String) : JavascriptResultPayload() {

  @SerializedName("assetUrl") var assetUrl: String?
  @SerializedName("type") val type = "video"
  @SerializedName("thumbnailUrl") var thumbnailUrl: String

  init {
    assetUrl = UrlUtils.i(videoPath)
    thumbnailUrl = UrlUtils.i(thumbnailPath)
  }
}
