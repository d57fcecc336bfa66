/*
 * Handles camera requests that arrive as JavaScript messages. resolveAction turns the action
 * string into a CameraJavascriptAction and starts photo capture, video capture or QR scanning
 * through MainActivity. Each supported action makes a fresh CompletableDeferred, hands it to the
 * activity before any permission check or launch, and returns it unfinished. Apart from the
 * failure paths shown here, completing it is left to the activity. Permission requests use codes
 * 2, 3 and 5 to tell the three flows apart, and unrecognized actions return null.
 */
package co.dordenia.gc_proto_dev.handlers;

import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.dordenia.gc_proto_dev.JavascriptMessage;
import co.dordenia.gc_proto_dev.MainActivity;
import co.dordenia.gc_proto_dev.ScanQRCodeActivity;
import co.dordenia.gc_proto_dev.SeesawWebview;

import com.google.android.gms.internal.mlkit_vision_barcode.AssetFiles;
import com.google.common.base.Enums;
import com.google.common.reflect.x_2;

import java.io.File;
import java.io.IOException;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

public final class CameraHandler extends JavascriptHandler {

    public final MainActivity activity;

    /**
     * Builds a new ActionGroup on each call; id 1 gives the label camera and the
     * CameraJavascriptAction names.
     */
    @Override
    public final ActionGroup getNamespaceProvider() { return new ActionGroup(1); }

    @Override
    public final CompletableDeferred<Object> resolveAction(JavascriptMessage message) {
        // Guava matches the exact constant name, case-sensitively, so a string such as TakePhoto
        // falls back to unknown.
        CameraJavascriptAction action = (CameraJavascriptAction) Enums.getIfPresent(CameraJavascriptAction.class,
                message.getAction()).or(CameraJavascriptAction.unknown);

        if (action == null) {
            return null;
        }

        MainActivity activity = this.activity;

        CameraJavascriptAction cameraAction = action;

        switch (cameraAction) {
            case takePhoto: {
                // A null parent means the deferred belongs to no job, so cancelling the caller's
                // scope does not cancel it.
                CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred(null);

                File file;
                try {
                    // The file is created first; if creating it throws, the request fails before
                    // any pending capture or permission prompt is set up.
                    file = AssetFiles.newPhotoFile();
                } catch (IOException ex) {
                    // The details map holds the exception message under error_message, or an empty
                    // string when the message is null.
                    deferred.completeExceptionally(new CameraError.photoProcessingFailed("IOException when creating photo File", MapsKt.mapOf(new Pair<>("error_message", ex.getMessage() != null ? ex.getMessage() : ""))));
                    return deferred;
                }
                // Set before the permission check so that the same pending capture holds the
                // deferred and file whether the camera opens now or after a permission result.
                activity.setPendingPhotoCapture(new x_2(deferred, null, file));

                String[] permissions = {"android.permission.CAMERA"};
                // A result of 0 means the permission is granted, so the camera opens right away.
                if (ContextCompat.checkSelfPermission(activity, permissions[0]) == 0) {
                    activity.openCamera();
                    return deferred;
                } else {
                    // The deferred goes back unfinished; what happens next depends on how the
                    // activity handles request code 2.
                    ActivityCompat.requestPermissions(activity, permissions, 2);
                    return deferred;
                }
            }
            case takeVideo: {
                CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred(null);
                // Stored before the permission loop, so the callback is in place even when the
                // method returns early to ask for permissions.
                activity.setPendingThumbnailCallback(deferred);

                String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
                // Stops at the first missing permission but asks for both under code 3; with
                // camera granted and audio denied, the request still names both permissions.
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != 0) {
                        ActivityCompat.requestPermissions(activity, permissions, 3);
                        return deferred;
                    }
                }

                // Reached only when both permissions are already granted.
                Intent captureVideoIntent = new Intent("android.media.action.VIDEO_CAPTURE");
                // When no activity resolves VIDEO_CAPTURE, nothing is launched and the deferred
                // is completed with an error before it is returned.
                if (captureVideoIntent.resolveActivity(activity.getPackageManager()) != null) {
                    // The recording comes back through the activity's video launcher, not through
                    // this method.
                    activity.getVideoCaptureLauncher().launch(captureVideoIntent);
                } else {
                    activity.failPendingCapture(new CameraError.videoProcessingFailed("No activity available for video capture", MapsKt.emptyMap()));
                }

                // The caller gets the same object stored through setPendingThumbnailCallback.
                return deferred;
            }
            case scanQRCode: {
                CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred(null);
                // Stored first so that both the immediate launch and the permission path share one
                // deferred.
                activity.setPendingCameraPermissionCallback(deferred);

                String[] permissions = {"android.permission.CAMERA"};
                if (ContextCompat.checkSelfPermission(activity, permissions[0]) == 0) {
                    // Targets ScanQRCodeActivity by class rather than by an action string.
                    Intent qrScannerIntent = new Intent(activity, ScanQRCodeActivity.class);
                    activity.getQrScannerLauncher().launch(qrScannerIntent);
                    return deferred;
                } else {
                    // Code 5 marks this prompt; no scanner is launched on this path.
                    ActivityCompat.requestPermissions(activity, permissions, 5);

                    return deferred;
                }
            }
            // Unknown returns null instead of a deferred, so callers of resolveAction have to
            // expect null.
            case unknown:
            default:
                return null;
        }
    }

    /**
     * The WebView goes to the JavascriptHandler base; every action makes its permission and launch
     * calls through the stored activity.
     */
    public CameraHandler(SeesawWebview webView, MainActivity activity) {
        super(webView);
        this.activity = activity;
    }
}
