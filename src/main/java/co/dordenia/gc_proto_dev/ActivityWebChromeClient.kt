/*
 * Connects WebView permission requests to Android runtime permissions for two host activities,
 * chosen by mode. Mode 0 handles camera (video capture) requests for CleverLoginActivity, and any
 * other mode handles microphone (audio capture) requests for MainActivity. Each request is stored
 * on the activity's pendingPermissionRequest before the system permission is checked. Custom views
 * are dismissed at once in mode 1 and get default handling otherwise.
 */
package co.dordenia.gc_proto_dev

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

// mode 0 serves CleverLoginActivity, mode 1 serves MainActivity
class ActivityWebChromeClient(private val owner: AppCompatActivity, private val mode: Int) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest?) {
        // Every mode except 0 takes this branch, so the cast fails with ClassCastException unless
        // the owner is a MainActivity.
        if (mode != 0) {
            val activity = owner as MainActivity
            // Stored even when the request is null or asks for no audio, replacing any earlier
            // pending request.
            activity.pendingPermissionRequest = request
            var audioPermissions = arrayOf(Manifest.permission.RECORD_AUDIO)
            // Requests without audio capture are neither granted nor denied here.
            if (request?.resources != null && request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                // Check for required permission
                if (ContextCompat.checkSelfPermission(activity, audioPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 4 marks this microphone request in the activity's permission
                    // result callback.
                    ActivityCompat.requestPermissions(activity, audioPermissions, 4)
                } else {
                    // Grant permission
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    activity.pendingPermissionRequest = null
                }
            }
        } else {
            val activity = owner as CleverLoginActivity
            activity.pendingPermissionRequest = request
            val cameraPermission = arrayOf(Manifest.permission.CAMERA)
            if (request?.resources != null && request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                // Check for required permission
                if (ContextCompat.checkSelfPermission(activity, cameraPermission[0]) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 2 separates this camera request from the microphone request
                    // code 4.
                    ActivityCompat.requestPermissions(

                        activity,
                        cameraPermission,
                        2
                    )
                } else {
                    // Grant permission
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                }
            }
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback) {
        if (mode == 1) {
            // Reporting the view as hidden right away means mode 1 never shows fullscreen content.
            callback.onCustomViewHidden()
        } else {
            super.onShowCustomView(view, callback)
        }
    }
}
