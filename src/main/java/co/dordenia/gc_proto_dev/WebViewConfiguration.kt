/*
 * Settings for the bundled web frontend, parsed by Gson from a JSON asset; keys absent from the
 * JSON keep the defaults 8999 and empty.
 */
package co.dordenia.gc_proto_dev

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.IOException
import java.io.Serializable

class WebViewConfiguration : Serializable {
    @SerializedName("unbundled_url_port")
    var unbundledUrlPort : Int = 8999

    @SerializedName("build_mode")
    var buildMode: String = ""

    companion object {
        /** The configuration shipped with the bundled frontend under assets/seesaw_webview; null when there is none. */
        fun read(context: Context, fileName: String): WebViewConfiguration? = try {
            context.assets.open("seesaw_webview/$fileName").reader().use { Gson().fromJson(it, WebViewConfiguration::class.java) }
        } catch (e: IOException) {
            // Only I/O failures such as a missing asset give null; malformed JSON throws from Gson
            // instead.
            null
        }
    }
}
