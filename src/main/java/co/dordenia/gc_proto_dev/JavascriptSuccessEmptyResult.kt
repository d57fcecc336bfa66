/*
 * Result payload type whose RESULT_MESSAGE constant is the text "undefined".
 */
package co.dordenia.gc_proto_dev

class JavascriptSuccessEmptyResult : JavascriptResultPayload() {
    companion object {
        const val RESULT_MESSAGE = "undefined"
    }
}
