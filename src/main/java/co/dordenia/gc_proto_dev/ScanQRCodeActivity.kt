package co.dordenia.gc_proto_dev

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.camera.core.q_2
import androidx.camera.lifecycle.d_2
import androidx.camera.view.PreviewView
import app.ActivityHelper
import base.HostActivity
import callbacks.FutureListener
import callbacks.FutureResolver
import callbacks.TransformCallback
import com.google.android.gms.internal.mlkit_vision_barcode.e6_2
import com.google.android.gms.internal.mlkit_vision_barcode.q0_2
import com.google.android.gms.internal.mlkit_vision_barcode.w5_2
import com.google.android.gms.internal.mlkit_vision_barcode.y5_2
import content.ContextHelper
import futures.FutureTransforms
import okhttp3.i_2
import app.util.TaggedValue

class ScanQRCodeActivity : HostActivity() {
    companion object {
        val defaultValue = 0
    }
    lateinit var binding: TaggedValue

    fun startCamera() {
        // The camera provider future is shared and only created on first use
        val providerHolder = d_2.e
        val providerFuture = synchronized(providerHolder.a) {
            var future = providerHolder.b
            if (future == null) {
                future = y5_2.a(FutureResolver(providerHolder, 10, q_2(this)))
                providerHolder.b = future
            }
            future
        }
        val onProviderReady = TransformCallback(this, 16)
        val directExecutor = w5_2.a()
        val cameraProviderFuture = FutureTransforms.transform(providerFuture, i_2(onProviderReady, 6), directExecutor)
        val listener = FutureListener(cameraProviderFuture, 20, this)
        cameraProviderFuture.addListener(ContextHelper.getMainExecutor(this), listener)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view: View = layoutInflater.inflate(2131427358, null, false)
        val previewView = q0_2.a(view, 2131230818) as PreviewView?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(2131230818))
        val layout = view as LinearLayout
        binding = TaggedValue(layout, previewView);
        setContentView(layout)
    }

    override fun onResume() {
        super.onResume()

        val onCameraPermissionAvailable = StartupTask(this, 2)
        val requiredPermissions = arrayOf(Manifest.permission.CAMERA)

        val hasAllPermissions = requiredPermissions.all { permission ->
            ContextHelper.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }

        if (hasAllPermissions) {
            onCameraPermissionAvailable.run();
        } else {
            // 5 is the camera permission request code handled in onRequestPermissionsResult
            ActivityHelper.requestPermissions(this, requiredPermissions, 5);
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            5 -> {
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    startCamera()
                } else {
                    // Camera permission was denied, so tell the user that the QR code can't be scanned
                    Toast.makeText(this, e6_2.a(this.applicationContext, "qrCodeScanDeniedToast"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }
}
