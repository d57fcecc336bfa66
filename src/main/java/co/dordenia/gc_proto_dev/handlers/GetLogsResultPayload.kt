/*
 * Carries ClientLogger.logs, read when the payload is constructed, to the page as a result
 * serialized under "logs".
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.JavascriptResultPayload
import co.dordenia.gc_proto_dev.utils.ClientLogger
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class GetLogsResultPayload : JavascriptResultPayload() {
    @SerializedName("logs")
    val logs: List<Map<String, Serializable>> = ClientLogger.logs
}
