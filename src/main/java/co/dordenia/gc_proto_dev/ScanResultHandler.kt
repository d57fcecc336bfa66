/*
 * Single listener for a scan task whose target is cast differently in each callback. onComplete
 * closes target as an ImageProxy, onFailure finishes it as a ScanQRCodeActivity with result code
 * 2, and onSuccess invokes it as a ResultHandler. Each instance only suits the callbacks that
 * match what target actually is.
 */
package co.dordenia.gc_proto_dev

import android.util.Log
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

class ScanResultHandler(private val target: Any): OnCompleteListener<Any?>, OnFailureListener,
    OnSuccessListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // Release the analyzed frame once the scan task has finished
        val frame = this.target as ImageProxy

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
