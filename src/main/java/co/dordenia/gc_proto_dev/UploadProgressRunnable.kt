/*
 * Broadcasts a nativeUploadProgress event, suffixed with the text in uploadTarget.d, to the web
 * view bound in the MainActivity cast from uploadTarget.c. The event carries the bytes counted so
 * far, read when the runnable runs, and the total.
 */
package co.dordenia.gc_proto_dev

import kotlin.jvm.internal.Ref

class UploadProgressRunnable(private val owner: FileRequestBody, private val uploaded: Ref.LongRef, private val totalBytes: Long): Runnable {
    override fun run() {
        ((owner.uploadTarget.c as MainActivity).binding.e as SeesawWebview).broadcastMessage("nativeUploadProgress:" + (owner.uploadTarget.d as String), "", mapOf("loaded" to uploaded.element, "total" to totalBytes))
    }
}
