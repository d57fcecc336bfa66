/*
 * Runs a camera preview for QR scanning and gates it on the camera permission. Each onResume
 * checks the permission. If it is already held, a StartupTask runs at once; otherwise the system
 * dialog is shown, and its answer, under request code 5, either calls startCamera or shows a
 * denial toast and finishes. startCamera obtains the CameraX provider future and handles it
 * through a FutureListener on the main executor.
 */
package co.dordenia.gc_proto_dev

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import callbacks.FutureListener
import com.google.android.gms.internal.mlkit_vision_barcode.LocalizedTexts
import app.util.TaggedValue

class ScanQRCodeActivity : AppCompatActivity() {
    companion object {
        val defaultValue = 0
    }
    /**
     * Holds the inflated root layout and its PreviewView, set in onCreate.
     */
    lateinit var binding: TaggedValue

    fun startCamera() {
        // The camera provider future is shared and only created on first use
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener receives both the future and this activity and runs on the main thread once
        // the provider is ready.
        val listener = FutureListener(cameraProviderFuture, this)
        cameraProviderFuture.addListener(listener, ContextCompat.getMainExecutor(this))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflates the layout by resource ID and requires the PreviewView child, throwing with its
        // resource name if it is missing.
        val view: View = layoutInflater.inflate(2131427358, null, false)
        val previewView = ViewBindings.findChildViewById<PreviewView>(view, 2131230818)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(2131230818))
        val layout = view as LinearLayout
        binding = TaggedValue(layout, previewView);
        setContentView(layout)
    }

    /**
     * The permission is checked on every resume, so a grant made elsewhere while the activity was
     * paused is seen on return.
     */
    override fun onResume() {
        super.onResume()

        val onCameraPermissionAvailable = StartupTask(this, 2)
        val requiredPermissions = arrayOf(Manifest.permission.CAMERA)

        val hasAllPermissions = requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }

        if (hasAllPermissions) {
            // This path runs only when the permission is already held. After a grant through the
            // dialog, startCamera is called directly instead.
            onCameraPermissionAvailable.run();
        } else {
            // 5 is the camera permission request code handled in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, requiredPermissions, 5);

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored.
        when (requestCode) {
            5 -> {
                // An empty results array, as when the dialog is interrupted, is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    startCamera()
                } else {
                    // Camera permission was denied, so tell the user that the QR code can't be scanned
                    Toast.makeText(this, LocalizedTexts.text(this.applicationContext, "qrCodeScanDeniedToast"), Toast.LENGTH_SHORT).show()
                    // Closes the scanner, since it has nothing to show without the camera.
                    finish()
                }
            }
        }
    }
}
