/*
 * Shows a live camera preview, takes one photo and returns it to the caller as a JPEG file path in
 * the result Intent under PHOTO_PATH_RESPONSE_KEY. onCreate checks the camera permission and
 * builds the CameraManager, using the front camera if the saved state asked for it; onResume
 * resets the views and starts the camera session, and onPause stops it. Tapping the shutter either
 * captures at once for teacher or parent sessions or first runs a hold-still countdown.
 * CameraManager then reports back through onImageCaptured or onImageCapturePostProcessingFailed.
 * Screen rotation is locked while the camera opens, switches or shoots, and unlocked by the
 * opened, failed and disconnected callbacks.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import seesaw.shadowpuppet.co.classroom.R;
import seesaw.shadowpuppet.co.seesaw.activity.media.camera.Camera;
import seesaw.shadowpuppet.co.seesaw.activity.media.camera.CameraManager;
import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;

@SuppressLint("LongLogTag")
public class ComposePhotoCameraActivity extends ComposeItemBaseActivity
        implements Camera.Callback, CameraManager.CaptureResultListener {

    public static final String PHOTO_PATH_RESPONSE_KEY = "PHOTO_PATH_RESPONSE_KEY";

    private static final int COMPOSE_ITEM = 101;
    private static final String LOG_TAG = "ComposePhotoCameraActivity";

    private CameraManager mCameraManager;
    private HoldStillLayout mHoldStillLayout;
    /**
     * True from takePicture until a capture callback arrives; while it is set, onBackPressed does
     * nothing.
     */
    private boolean mIsSavingPhoto;
    private View mSavingToolbar;
    /**
     * Assigned in onCreateOptionsMenu; hidden when the shutter is tapped and shown again after a
     * failed capture.
     */
    private MenuItem mSwitchCameraMenuItem;

    /**
     * Locks orientation before starting the session; the lock is released by onCameraOpened,
     * onCameraFailed or onCameraDisconnected.
     */
    private void loadCamera() {
        // disable auto rotation
        Utils.setActivityOrientationLocked(true, this);

        mCameraManager.startCameraSession();
    }

    private void resetViews() {
        setShutterButtonsVisible(true);
        mHoldStillLayout.setVisibility(View.GONE);
        mSavingToolbar.setVisibility(View.GONE);
    }

    /**
     * The ids come from two different R classes. The null check skips any id that the current
     * layout does not contain.
     */
    private void setShutterButtonsVisible(boolean isVisible) {
        int[] ids =
                new int[] {
                    R.id.shutter_button_1, R.id.shutter_button_2, R.id.shutter_button_3,
                    seesaw.shadowpuppet.co.seesaw.R.id.shutter_toolbar_layout,
                };

        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The alert's button finishes the activity, so a camera error always ends this screen once the
     * user acknowledges it.
     */
    private void showCameraErrorDialog(String title, String failureReason) {
        DialogUtils.showAlert(
                this,
                title,
                failureReason,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void startHoldStillTimer() {
        // takePicture is passed to the hold-still layout as its callback; the lambda returns null
        // because the callback type needs a return value. onPause cancels it.
        mHoldStillLayout.startTimer(this, () -> { takePicture(); return null; });
    }

    /**
     * Sets the saving flag before the capture starts, so a back press in the meantime is ignored.
     * It swaps the shutter and hold-still views for the saving toolbar.
     */
    private void takePicture() {
        mIsSavingPhoto = true;
        setShutterButtonsVisible(false);
        mHoldStillLayout.setVisibility(View.GONE);
        mSavingToolbar.setVisibility(View.VISIBLE);
        mCameraManager.takePicture();
    }

    /**
     * If the camera device is not ready yet, the method only shows a toast and leaves the UI
     * unchanged. Otherwise it locks rotation, hides the shutter and the switch-camera item, and
     * then captures.
     */
    public void didTapShutterButton(View view) {
        if (!mCameraManager.isCameraDeviceInitialized()) {
            Toast.makeText(
                            this,
                            getString(seesaw.shadowpuppet.co.seesaw.R.string.camera_loading_please_wait),
                            Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        Utils.setActivityOrientationLocked(true, this);
        setShutterButtonsVisible(false);
        mSwitchCameraMenuItem.setVisible(false);
        Session sess = Session.getInstance();
        // Teacher and parent sessions skip the hold-still countdown and capture immediately.
        if (sess.isTeacherSession() || sess.isParentSession())
        {
            takePicture();
            return;
        }

        mHoldStillLayout.setVisibility(View.VISIBLE);
        startHoldStillTimer();
    }

    @Override
    protected ToolbarBaseActivity.ToolbarNavigationButtonMode
            getInitialToolbarNavigationButtonMode() {
        return ToolbarBaseActivity.ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        // The title can be asked for before a draft item is set; in that case it is empty.
        if (mDraftItem == null) {
            return "";
        }
        if (mDraftItem.isAttachment()) {
            return getString(seesaw.shadowpuppet.co.seesaw.R.string.compose_activity_add_photo_attachment);
        }

        return getString(seesaw.shadowpuppet.co.seesaw.R.string.title_activity_compose_photo);
    }

    @Override
    public void onBackPressed() {
        // Blocks leaving the screen while a capture is being saved.
        if (mIsSavingPhoto) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCameraDisconnected() {
        Utils.setActivityOrientationLocked(false, this);
    }

    @Override
    public void onCameraFailed(String failureReason) {
        Crashlytics.getInstance().logCameraFailure(failureReason);
        showCameraErrorDialog(getString(seesaw.shadowpuppet.co.seesaw.R.string.camera_error_opening), failureReason);
        Utils.setActivityOrientationLocked(false, this);
    }

    @Override
    public void onCameraOpened() {
        Utils.setActivityOrientationLocked(false, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(seesaw.shadowpuppet.co.seesaw.R.layout.activity_compose_photo_camera);

        CameraPreview cameraPreviewView =
                (CameraPreview)
                        findViewById(seesaw.shadowpuppet.co.seesaw.R.id.camera_preview);
        mSavingToolbar =
                findViewById(seesaw.shadowpuppet.co.seesaw.R.id.saving_toolbar_layout);
        mHoldStillLayout = findViewById(R.id.hold_still_layout);

        // Without the camera permission the activity finishes before any CameraManager is created.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Crashlytics.getInstance().logCameraFailure("Camera permissions not granted.");
            finish();
        } else {
            // Restores the camera choice written by onSaveInstanceState under the same key. With
            // no saved state or no key it is false, which gives the default camera.
            if (savedInstanceState != null
                    && savedInstanceState.getBoolean("request_front_facing_camera")) {
                mCameraManager =
                        CameraManager.initializeCameraManagerWithFrontFacingCamera(
                                this, cameraPreviewView, this, this);
            } else {
                mCameraManager =
                        CameraManager.initializeCameraManager(
                                this, cameraPreviewView, this, this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(seesaw.shadowpuppet.co.seesaw.R.menu.menu_item_camera, menu);

        mSwitchCameraMenuItem =
                menu.findItem(seesaw.shadowpuppet.co.seesaw.R.id.header_camera_switch);
        mSwitchCameraMenuItem.setVisible(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }
    }

    /**
     * Recovers from a failed capture: clears the saving flag, restarts the session by stopping it
     * and loading it again, and restores the shutter views and the switch item.
     */
    @Override
    public void onImageCapturePostProcessingFailed() {
        Crashlytics.getInstance().logCameraFailure(seesaw.shadowpuppet.co.seesaw.R.string.camera_error_processing_photo);
        mIsSavingPhoto = false;
        showToast(getString(seesaw.shadowpuppet.co.seesaw.R.string.camera_error_processing_photo));
        mCameraManager.stopCameraSession();
        loadCamera();
        resetViews();
        mSwitchCameraMenuItem.setVisible(true);
    }

    @Override
    public void onImageCaptured(Bitmap bitmap) {
        Log.d(LOG_TAG, "onImageCaptured width = " + bitmap.getWidth() + " height = " + bitmap.getHeight());
        mIsSavingPhoto = false;

        Intent result = new Intent();
        // The bitmap is written as a JPEG into the cache, and only its path goes back to the
        // caller.
        String cachedPhotoFilePath = FileUtils.saveImageBitmapToCache(bitmap, Bitmap.CompressFormat.JPEG);
        result.putExtra(PHOTO_PATH_RESPONSE_KEY, cachedPhotoFilePath);
        setResult(Activity.RESULT_OK, result);

        // The result is set before finish so that the caller receives RESULT_OK with the path.
        invalidateOptionsMenu();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == seesaw.shadowpuppet.co.seesaw.R.id.header_camera_switch) {
            // On a device with a single camera the user just gets a toast. Otherwise rotation is
            // locked while the cameras are swapped.
            if (mCameraManager.hasMultipleCameras()) {
                Utils.setActivityOrientationLocked(true, this);
                mCameraManager.swapCameras();
            } else {
                showToast(getString(seesaw.shadowpuppet.co.seesaw.R.string.camera_error_only_one_camera));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling the countdown here keeps a pending hold-still callback from taking a picture
        // after the session is stopped.
        mHoldStillLayout.cancel();
        mCameraManager.stopCameraSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same view reset as resetViews, followed by restarting the camera that onPause stopped.
        setShutterButtonsVisible(true);
        mHoldStillLayout.setVisibility(View.GONE);
        mSavingToolbar.setVisibility(View.GONE);
        loadCamera();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the front camera is active so that onCreate can reopen the same one
        // after recreation.
        outState.putBoolean("request_front_facing_camera", mCameraManager.isFacingFront());
    }
}
