package app.util

import com.squareup.okhttp.Headers

/** A view binding: the root view and the view it holds. */
class TaggedValue(val root: Any?, val value: Any?) {
    companion object {
        /** HTTP headers from a name to value map. */
        fun ofHeaders(headers: Map<String, String>): Headers = Headers.of(headers)
    }
}

/** A header's value, whatever the case of its name. */
fun Headers.findValueIgnoreCase(name: String): String? = get(name)
