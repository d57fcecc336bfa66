package co.dordenia.gc_proto_dev

import android.util.Log
import androidx.camera.core.V_2
import tasks.CompletionListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener

class ScanResultHandler(private val target: Any): CompletionListener, FailureListener,
    SuccessListener {
    override fun onComplete(task: PendingTask) {
        // Release the analyzed frame once the scan task has finished
        val frame = this.target as V_2
        frame.close();
    }

    override fun onFailure(e: Exception) {
        val scannerInstance = this.target as ScanQRCodeActivity
        Log.e("ScanQRCodeActivity", e.message ?: "Unknown Failure");
        scannerInstance.setResult(2)
        scannerInstance.finish()
    }

    override fun onSuccess(result: Any?) {
        (this.target as ResultHandler).invoke(result)
    }
}
