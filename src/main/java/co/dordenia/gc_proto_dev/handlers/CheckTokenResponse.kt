/*
 * Gson writes this push-token check result under the given names. Both tokens start as null, and
 * tokenType is always fcm.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.JavascriptResultPayload

import com.google.gson.annotations.SerializedName

class CheckTokenResponse: JavascriptResultPayload() {
    @SerializedName("newToken")
    var newToken: String? = null

    @SerializedName("oldToken")
    var oldToken: String? = null

    @SerializedName("tokenType")
    val tokenType = "fcm"
}
