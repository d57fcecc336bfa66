package callbacks

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import co.dordenia.gc_proto_dev.ResultHandler
import co.dordenia.gc_proto_dev.ScanQRCodeActivity
import co.dordenia.gc_proto_dev.ScanResultHandler
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Once the camera provider is ready: shows the preview and scans each frame for a QR code, which
 * ResultHandler hands back to the page; a failed scan ends the screen with result code 2, and a
 * camera that can't be had or bound with result code 3 (camera not detected).
 */
class FutureListener(
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val activity: ScanQRCodeActivity
) : Runnable {
    override fun run() {
        val provider = try {
            future.get()
        } catch (e: Exception) {
            return noCamera()
        }
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider((activity.binding.value as PreviewView).surfaceProvider)
        val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                scanner.close()
            }
        })
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(ContextCompat.getMainExecutor(activity)) { frame ->
            val image = frame.image
            if (image == null) {
                frame.close()
                return@setAnalyzer
            }
            @Suppress("UNCHECKED_CAST")
            val task = scanner.process(InputImage.fromMediaImage(image, frame.imageInfo.rotationDegrees)) as Task<Any?>
            task.addOnSuccessListener(ScanResultHandler(ResultHandler(activity, 2)))
                .addOnFailureListener(ScanResultHandler(activity))
                .addOnCompleteListener(ScanResultHandler(frame))
        }
        provider.unbindAll()
        try {
            provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        } catch (e: IllegalArgumentException) {
            noCamera()
        }
    }

    private fun noCamera() {
        activity.setResult(3)
        activity.finish()
    }
}
