/*
 * Maps each AssetType to the AssetOrigin of its upload; image, pdf, video and audio have their own
 * origins, and every other type becomes fileUpload.
 */
package co.dordenia.gc_proto_dev

import co.dordenia.gc_proto_dev.utils.AssetType

object AssetTypeMapper {
    fun toAssetOrigin(assetType: AssetType): AssetOrigin {
        return when (assetType) {
            AssetType.image -> AssetOrigin.imageUpload
            AssetType.pdf -> AssetOrigin.pdfUpload
            AssetType.video -> AssetOrigin.videoUpload
            AssetType.audio -> AssetOrigin.audioUpload
            else -> AssetOrigin.fileUpload
        }
    }
}
