/*
 * A result payload whose assets list is filled by awaiting pending asset loads before it is sent.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.Awaitable
import co.dordenia.gc_proto_dev.AssetDataResponse
import co.dordenia.gc_proto_dev.JavascriptResultPayload
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

/**
 * deferredAssets is Transient, so Gson serializes only assets.
 */
class OpenChooserResponse(@Transient val deferredAssets: List<Deferred<AssetDataResponse>>? = null): JavascriptResultPayload(), Awaitable {

    @SerializedName("assets")
    var assets: List<AssetDataResponse>? = null

    override suspend fun await() {
        // Without deferredAssets, assets stays null.
        assets = deferredAssets?.awaitAll()
    }

}
