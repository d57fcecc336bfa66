/*
 * Serializable enum of five asset kinds, ending with unknown.
 */
package co.dordenia.gc_proto_dev.utils

import java.io.Serializable

enum class AssetType : Serializable {
    image, video, audio, pdf, unknown
}
