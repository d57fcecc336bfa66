/*
 * Gson-mapped message naming an action, its optional parameters and a messageId.
 */
package co.dordenia.gc_proto_dev

import com.google.gson.annotations.SerializedName
import java.io.Serializable

public class JavascriptMessage : JavascriptMessagePayload() {

    @SerializedName("action")
    lateinit var action: String

    @SerializedName("parameters")
    var parameters: Map<String, Any>? = null

    @SerializedName("messageId")
    lateinit var messageId: String
}
