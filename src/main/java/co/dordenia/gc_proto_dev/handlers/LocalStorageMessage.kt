/*
 * Builds typed local storage fields from a parsed parameter map.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.JavascriptMessagePayload
import com.google.gson.annotations.SerializedName

class LocalStorageMessage(params: Map<String, Any?>): JavascriptMessagePayload() {

    @SerializedName("key")
    val key: String

    @SerializedName("value")
    val value: String

    @SerializedName("secure")
    val secure: Boolean

    init {
        // A missing or non-string key or value throws during construction.
        key = params["key"] as String
        value = params["value"] as String
        // secure falls back to false unless the map holds a Boolean.
        secure = params["secure"] as? Boolean ?: false
    }
}
