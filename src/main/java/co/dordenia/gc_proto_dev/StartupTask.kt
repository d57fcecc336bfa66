/*
 * Runs one of three startup steps as a Runnable, chosen by kind. Kind 0 fades out the splash
 * screen and kind 1 records a Firebase install id in AppState; both need a MainActivity context.
 * Any other kind starts the camera on a ScanQRCodeActivity, and a context of the wrong type throws
 * ClassCastException.
 */
package co.dordenia.gc_proto_dev

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import androidx.appcompat.app.AppCompatActivity

class StartupTask(val context: AppCompatActivity, val kind: Int) : Runnable {


    override fun run() {
        when (this.kind) {
            0 -> {
                val activity = context as MainActivity
                (activity.binding.d as SplashScreenView).fadeOut()
            }
            1 -> {
                val activity = context as MainActivity

                // Firebase analytics is read only when Play Services are available.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                    val analytics = Firebase.analytics
                    AppState.installId = analytics.firebaseInstanceId
                    // The install id is added as an _install_id parameter to the shared client
                    // query string.
                    AppState.clientQuery += "&_install_id=${AppState.installId}"
                }
            }
            else -> {
                val activity = context as ScanQRCodeActivity
                activity.startCamera()
            }
        }
    }
}
