/*
 * Completes a file pick's deferred asset response once a save routine reports the saved path and
 * an optional origin. Only kind 0 is handled: there the untyped constructor fields are cast to
 * AssetType, MainActivity and CompletableDeferred, and any other kind throws
 * IllegalArgumentException.
 */
package co.dordenia.gc_proto_dev

import co.dordenia.gc_proto_dev.handlers.CameraError
import co.dordenia.gc_proto_dev.utils.AssetType

import java.io.Serializable

import kotlinx.coroutines.CompletableDeferred

class AssetCallback(val payload: Serializable, val context: Any, val result: Any, val kind: Int) : (Any?, Any?) -> Unit {

    override operator fun invoke(path: Any?, originResourceAny: Any?) {
        when (this.kind) {
            0 -> {
                val path1 = path as String
                val originResource = originResourceAny as AssetOrigin?
                val assetType = this.payload as AssetType
                val context1 = this.context as MainActivity
                val resourceAny = this.result as CompletableDeferred<AssetDataResponse>
                // When the save routine supplies no origin, one is derived from the asset type.
                val origin = originResource ?: AssetTypeMapper.toAssetOrigin(assetType)
                try {
                    resourceAny.complete(AssetDataResponse(path1, origin, context1))
                } catch (exception: Exception) {
                    resourceAny.completeExceptionally(CameraError.videoProcessingFailed("Error generating asset data", hashMapOf("error_message" to (exception.message ?: "null"))))
                }
                return
            }
            else -> {
                throw IllegalArgumentException("AssetCallback kind $kind")
            }
        }
    }
}
