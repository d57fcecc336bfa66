/*
 * Captures one photo with CameraX and returns where it was saved. If camera permission is missing,
 * onCreate finishes at once with no result. Otherwise it waits for the camera provider on the main
 * thread, binds a preview and an ImageCapture to this activity's lifecycle, and only then sets
 * mImageCapture. didTapShutterButton saves a JPEG under a random name and hides the shutter while
 * saving. It then either returns the path with RESULT_OK or brings the shutter back after an
 * error.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

/**
 * Takes a single photo with CameraX (flag "android-use-camera-x-for-photos") and returns its file
 * path under PHOTO_PATH_RESPONSE_KEY, as ComposePhotoCameraActivity does.
 */
public class ComposePhotoCameraXActivity extends ToolbarBaseActivity {

    /**
     * Null until the camera is bound; the shutter handler checks it to know whether capture is
     * ready.
     */
    private ImageCapture mImageCapture;
    private View mShutterButton;
    /**
     * Shown in place of the shutter while a photo is being saved.
     */
    private View mSavingToolbar;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_compose_photo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_photo_camera_x);
        mShutterButton = findViewById(R.id.camera_x_shutter_button);
        mSavingToolbar = findViewById(R.id.saving_toolbar_layout);

        // Permission must already be granted before this screen opens; it is not requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Crashlytics.getInstance().logCameraFailure("Camera permissions not granted.");
            finish();
            return;
        }

        PreviewView previewView = findViewById(R.id.camera_x_preview);
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the views and mImageCapture are touched only
        // on the UI thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                ImageCapture imageCapture = new ImageCapture.Builder().build();
                // unbindAll clears this provider's earlier bindings before the preview and capture
                // use cases are bound.
                cameraProvider.unbindAll();
                // This activity is the lifecycle owner, so CameraX opens and closes the back
                // camera along with it.
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture);
                mImageCapture = imageCapture;
            } catch (Exception e) {
                Crashlytics.getInstance().logCameraFailure(String.valueOf(e.getMessage()));
                DialogUtils.showAlert(this, getString(R.string.camera_error_opening), e.getMessage(), view -> finish());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    public void didTapShutterButton(View view) {
        // A tap before binding finishes only shows a wait message.
        if (mImageCapture == null) {
            Toast.makeText(this, getString(R.string.camera_loading_please_wait), Toast.LENGTH_SHORT).show();
            return;
        }
        // Hiding the shutter stops a second capture while the first one is saving.
        mShutterButton.setVisibility(View.GONE);
        mSavingToolbar.setVisibility(View.VISIBLE);
        // A random UUID name keeps each capture from overwriting an earlier file in the shared
        // output directory.
        File photoFile = new File(CanvasAutoSave.getOutputDirectoryForAsset(), UUID.randomUUID() + ".jpg");
        mImageCapture.takePicture(new ImageCapture.OutputFileOptions.Builder(photoFile).build(), ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        Intent result = new Intent();
                        // The key is ComposePhotoCameraActivity's, so callers read the result of
                        // either camera screen the same way.
                        result.putExtra(ComposePhotoCameraActivity.PHOTO_PATH_RESPONSE_KEY, photoFile.getPath());
                        setResult(RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Crashlytics.getInstance().logCameraFailure(String.valueOf(exception.getMessage()));
                        Toast.makeText(ComposePhotoCameraXActivity.this, getString(R.string.camera_error_processing_photo), Toast.LENGTH_SHORT).show();
                        // On error the shutter comes back so the user can try again; the screen
                        // stays open.
                        mShutterButton.setVisibility(View.VISIBLE);
                        mSavingToolbar.setVisibility(View.GONE);
                    }
                });
    }
}
