/*
 * Result payload type whose RESULT_MESSAGE constant is the text "null".
 */
package co.dordenia.gc_proto_dev

public class JavascriptNullResult : JavascriptResultPayload() {
    companion object {
        public const val RESULT_MESSAGE = "null"
    }
}
