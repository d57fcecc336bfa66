package co.dordenia.gc_proto_dev

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class WebViewConfiguration : Serializable {
    @SerializedName("unbundled_url_port")
    var unbundledUrlPort : Int = 8999

    @SerializedName("build_mode")
    var buildMode: String = ""
}
