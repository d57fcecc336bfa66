package co.dordenia.gc_proto_dev

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.HashMap

abstract class ParameterizedError : Exception, Serializable {
    @SerializedName("parameters")
    var parameters: MutableMap<String, Any?> = HashMap<String, Any?>()

    /**
     * Create an error to be returned to the webview. Parameters can be provided that should be associated with this error.
     *
     */
    public constructor(params: Map<String, Any?>) : super() {
        parameters = HashMap(params);
    }

    /**
     * Create an error to be returned to the webview. The most basic event it can return self-documents with a `debug_message` parameter
     *
     */
    public constructor(debugMessage: String) : super() {
        parameters = HashMap();
        parameters["debug_message"] = debugMessage;
    }

    /**
     * Create an error to be returned to the webview that records in a `skip_logging` parameter whether it should skip logging
     *
     */
    public constructor(skipLogging: Boolean) : super() {
        // might me worth making a private constructor that we use here to make this a bit more encapsulated
        parameters = HashMap();
        parameters["skip_logging"] = skipLogging;
    }

    /**
     * Create an error to be returned to the webview. The most basic event it can return self-documents with a `debug_message` parameter
     *
     * @param p (MutableMap<String, Any?>) - The parameters to associate with the error
     */
    public constructor(debugMessage: String, p: Map<String, Any?>) : super() {
        parameters = HashMap(p);

        parameters["debug_message"] = debugMessage;
    }
}
