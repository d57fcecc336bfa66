/*
 * Wraps Android runtime permission requests for the camera, video (camera plus microphone), the
 * microphone and storage writes. Each request helper runs its callback at once when the permission
 * is already held; otherwise it asks the system. The caller must then pass the result from its
 * onRequestPermissionsResult to the matching handle method, which checks the same permission list.
 * handlePermissionResult runs the granted callback only when every result is granted. On denial it
 * runs the denied callback either directly or after the user confirms an alert.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;

import seesaw.shadowpuppet.co.seesaw.R;

public class AppPermissionsUtils {

    // Request codes
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 100;
    /**
     * Codes 100 to 103 are distinct so that onRequestPermissionsResult can tell which request a
     * result belongs to.
     */
    public static final int REQUEST_CODE_VIDEO_CAMERA_PERMISSION = 101;
    public static final int REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION = 102;
    public static final int REQUEST_CODE_RECORD_AUDIO_PERMISSION = 103;

    public static boolean hasCameraPermission(Activity activity) {
        return hasPermission(activity, android.Manifest.permission.CAMERA);
    }

    /**
     * The callback runs only on the already-granted path; after a system prompt it is not called
     * here, and the outcome arrives through handleCameraPermissionResult.
     */
    public static void requestCameraPermission(Activity activity, final Runnable onPermissionRequestFinish) {
        requestPermission(activity, android.Manifest.permission.CAMERA,
                REQUEST_CODE_CAMERA_PERMISSION, onPermissionRequestFinish);
    }

    public static void handleCameraPermissionResult(Activity activity, int[] grantResults, final Runnable onPermissionGrantedCallback,
                                                    final Runnable onPermissionDeniedCallback) {
        handlePermissionResult(activity, new String[]{android.Manifest.permission.CAMERA}, grantResults,
                onPermissionGrantedCallback, onPermissionDeniedCallback,
                R.string.dialog_app_permissions_camera_disabled_title, R.string.dialog_app_permissions_camera_disabled_message);
    }

    public static void requestDownloadItemPermission(Activity activity, final Runnable onPermissionRequestFinish) {
        requestPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION, onPermissionRequestFinish);
    }

    public static void handleItemDownloadPermissionResult(Activity activity, int[] grantResults, final Runnable onPermissionGrantedCallback,
                                                          final Runnable onPermissionDeniedCallback) {
        handlePermissionResult(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, grantResults,
                onPermissionGrantedCallback, onPermissionDeniedCallback,
                R.string.dialog_app_permissions_item_download_disabled_title, R.string.dialog_app_permissions_storage_write_disabled_message);
    }

    /**
     * Video needs both camera and audio; the callback runs at once only if both are already held,
     * otherwise both are requested together.
     */
    public static void requestVideoCameraPermission(Activity activity, final Runnable onPermissionRequestFinish) {
        requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_VIDEO_CAMERA_PERMISSION, onPermissionRequestFinish);
    }

    /**
     * Granted only if every entry in grantResults is granted, so denying either camera or audio
     * takes the denied path.
     */
    public static void handleVideoPermissionResult(Activity activity, int[] grantResults, final Runnable onPermissionGrantedCallback, final Runnable onPermissionDeniedCallback) {
        handlePermissionResult(activity, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO}, grantResults, onPermissionGrantedCallback, onPermissionDeniedCallback, R.string.dialog_app_permissions_video_camera_disabled_title, R.string.dialog_app_permissions_video_camera_disabled_message);
    }

    public static void requestMicrophonePermission(Activity activity, final Runnable onPermissionRequestFinish) {
        requestPermission(activity, android.Manifest.permission.RECORD_AUDIO, REQUEST_CODE_RECORD_AUDIO_PERMISSION, onPermissionRequestFinish);
    }

    public static void handleMicrophonePermissionResult(Activity activity, int[] grantResults, final Runnable onPermissionGrantedCallback, final Runnable onPermissionDeniedCallback) {
        handlePermissionResult(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, grantResults, onPermissionGrantedCallback,
                onPermissionDeniedCallback, R.string.dialog_app_permissions_microphone_disabled_title, R.string.dialog_app_permissions_microphone_disabled_message);
    }

    /**
     * Shows a non-cancellable alert about the disabled permission; confirming it runs the denied callback.
     */
    private static void showSettingsPermissionAlert(Activity activity, final Runnable onPermissionDeniedCallback, int titleStringResId, int messageStringResId) {
        DialogUtils.showAlert(activity, activity.getString(titleStringResId), activity.getString(messageStringResId),
                new DialogUtils.AlertDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(View source) {
                        if (onPermissionDeniedCallback != null) {
                            onPermissionDeniedCallback.run();
                        }
                    }
                }).setCancellable(false);
    }

    private static void handlePermissionResult(Activity activity, String[] androidPermissions, int[] grantResults, final Runnable onPermissionGrantedCallback,
                                               final Runnable onPermissionDeniedCallback, int alertDialogTitleStringResId, int alertDialogMessageStringResId) {

        // Computed before the results are read: true if the system reports a rationale for any one
        // of the permissions.
        boolean shouldShowRequestPermissionRationale = false;
        for (String androidPermission : androidPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermission)) {
                shouldShowRequestPermissionRationale = true;
                break;
            }
        }

        // An empty results array takes the same denial path as a refusal.
        if (grantResults.length > 0) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                // Permission granted
                if (onPermissionGrantedCallback != null) {
                    onPermissionGrantedCallback.run();
                }
            } else {
                // Permission denied
                if (!shouldShowRequestPermissionRationale) {
                    // When no permission has the rationale flag set, the user sees the alert
                    // first, and the denied callback runs only when it is confirmed.
                    showSettingsPermissionAlert(activity, onPermissionDeniedCallback,
                            alertDialogTitleStringResId, alertDialogMessageStringResId);
                } else {
                    // No rationale needed: just pass over the callback to the calling client
                    if (onPermissionDeniedCallback != null) {
                        onPermissionDeniedCallback.run();
                    }
                }
            }
        } else {
            // No grant results: treated as denied
            if (!shouldShowRequestPermissionRationale) {
                showSettingsPermissionAlert(activity, onPermissionDeniedCallback,
                        alertDialogTitleStringResId, alertDialogMessageStringResId);
            } else {
                // No rationale needed: pass the callback to the calling client
                if (onPermissionDeniedCallback != null) {
                    onPermissionDeniedCallback.run();
                }
            }

        }
    }

    /**
     * Permission check done through ContextCompat.checkSelfPermission against the given activity.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * All must be held; an empty array returns true.
     */
    public static boolean hasPermissions(Activity activity, String[] permissions) {
        for (String curPerm : permissions) {
            if (!hasPermission(activity, curPerm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The permission is requested whether or not a rationale would be shown; no rationale is
     * displayed here.
     */
    private static void requestPermission(Activity activity, String permission, int permissionRequestCode, final Runnable onPermissionRequestFinish) {
        if (hasPermission(activity, permission)) {
            if (onPermissionRequestFinish != null) {
                onPermissionRequestFinish.run();
            }
            return;
        }
        // If we do not have the permission, we request it regardless;
        // the result is delivered to the client's `onRequestPermissionResult`
        ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionRequestCode);
    }

    private static void requestPermissions(Activity activity, String[] permissions, int permissionRequestCode,
                                           final Runnable onPermissionRequestFinish) {
        if (hasPermissions(activity, permissions)) {
            if (onPermissionRequestFinish != null) {
                onPermissionRequestFinish.run();
            }
            return;
        }
        // If we do not have all the permissions, we request them regardless;
        // the result is delivered to the client's `onRequestPermissionResult`
        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
    }

    /**
     * Fragment variant for storage writes; the result is delivered to the fragment rather than to
     * its activity.
     */
    public static void requestDownloadItemPermission(Fragment fragment, final Runnable onPermissionRequestFinish) {
        requestPermission(fragment, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION, onPermissionRequestFinish);
    }

    private static void requestPermission(Fragment fragment, String permission, int permissionRequestCode, final Runnable onPermissionRequestFinish) {
        // Checks against the fragment's host activity.
        if (hasPermission(fragment.getActivity(), permission)) {
            if (onPermissionRequestFinish != null) {
                onPermissionRequestFinish.run();
            }
            return;
        }
        // If we do not have the permission, we request it regardless;
        // the result is delivered to the client's `onRequestPermissionResult`
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and later use the framework Fragment method; older releases go through
            // FragmentCompat.
            fragment.requestPermissions(new String[]{permission}, permissionRequestCode);
        } else {
            androidx.legacy.app.FragmentCompat.requestPermissions(fragment, new String[]{permission}, permissionRequestCode);
        }
    }
}
