package co.dordenia.gc_proto_dev.handlers

import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

/**
 * Each field is cast straight from params, so a missing or wrongly typed entry throws during
 * construction. Gson turns JSON numbers into Double, hence the Double limits.
 */
public class FilePickerOptions(params:Map<String, Any>) {
    @SerializedName("type")
    val type: String = params["type"] as String
    @SerializedName("mimeTypes")
    val mimeTypes = (params["mimeTypes"] as List<*>).map { it as String }.toTypedArray()
    @SerializedName("allowMultiple")
    val allowMultiple = params["allowMultiple"] as Boolean
    @SerializedName("uploadLimits")
    val uploadLimits = params["uploadLimits"] as LinkedTreeMap<String, Double>

    /** The most files of each type that may be picked. */
    fun maxItemsPerType(): Map<String, Double> = uploadLimits

    /** The file types that may be picked. */
    fun allowedTypes(): Set<String> = uploadLimits.keys

}
