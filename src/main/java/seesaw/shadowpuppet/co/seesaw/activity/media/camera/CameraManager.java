/*
 * Runs a photo session on one camera, tracked by two fields: mCamera, which is non-null exactly
 * while a session is open, and mIsFacingFront, the side to open next. startCameraSession waits for
 * the preview surface by re-entering itself from a surface listener. It then finds and opens a
 * camera, sets orientation, preview size and picture size, installs an error callback and hands
 * the device to the preview. Any RuntimeException on that path tears the session down and ends in
 * onCameraFailed instead of onCameraOpened. takePicture needs an open session, because it
 * dereferences mCamera straight away.
 */
package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;

/**
 * A photo session on one camera: shows its preview, takes a picture and hands it over upright.
 * The camera is opened once the preview's surface exists; its callbacks run on the main thread.
 */
public class CameraManager {
    /**
     * Bounds handed to CameraUtils.findBestSize when choosing the preview size; the picture size
     * is chosen by findMaxSize with no bound.
     */
    private static final int MAX_PREVIEW_WIDTH = 1280;
    private static final int MAX_PREVIEW_HEIGHT = 720;

    /**
     * Hears takePicture's outcome on the main thread: the upright bitmap, or a failure when the
     * JPEG was missing or could not be decoded.
     */
    public interface CaptureResultListener {
        void onImageCaptured(Bitmap bitmap);

        void onImageCapturePostProcessingFailed();
    }

    private final Activity mActivity;
    private final CameraPreview mCameraPreview;
    private final Camera.Callback mCameraCallback;
    private final CaptureResultListener mCaptureResultListener;
    /**
     * Starts as the side the factory asked for, and after each open it is overwritten with the
     * side of the camera actually opened.
     */
    private boolean mIsFacingFront;
    /**
     * startCameraSession returns early while this is set, and stopCameraSession clears it.
     */
    private Camera mCamera;

    private CameraManager(Activity activity, CameraPreview cameraPreview, Camera.Callback cameraCallback,
                          CaptureResultListener captureResultListener, boolean isFacingFront) {
        mActivity = activity;
        mCameraPreview = cameraPreview;
        mCameraCallback = cameraCallback;
        mCaptureResultListener = captureResultListener;
        mIsFacingFront = isFacingFront;
    }

    public static CameraManager initializeCameraManager(Activity activity, CameraPreview cameraPreview, Camera.Callback cameraCallback,
                                                        CaptureResultListener captureResultListener) {
        // The back-facing camera is asked for first.
        return new CameraManager(activity, cameraPreview, cameraCallback, captureResultListener, false);
    }

    public static CameraManager initializeCameraManagerWithFrontFacingCamera(Activity activity, CameraPreview cameraPreview, Camera.Callback cameraCallback,
                                                                             CaptureResultListener captureResultListener) {
        return new CameraManager(activity, cameraPreview, cameraCallback, captureResultListener, true);
    }

    public void startCameraSession() {
        // A repeated start does nothing, so a late surface callback can't open a second camera.
        if (mCamera != null) {
            return;
        }
        // Without a surface there is nothing to preview on; the listener calls back in once the
        // surface exists, and the method starts over from the top.
        if (!mCameraPreview.isAvailable()) {
            mCameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    startCameraSession();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false leaves releasing the SurfaceTexture to the app instead of
                    // the TextureView.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            return;
        }
        // -1 only when the device has no camera at all; otherwise this may be camera 0 facing the
        // other way.
        int cameraId = Camera.findCameraId(mIsFacingFront);
        try {
            // Thrown inside the try so that "no camera" takes the same failure path as a failed
            // open.
            if (cameraId < 0) {
                throw new RuntimeException("This device has no camera.");
            }
            mCamera = Camera.open(cameraId);
            // Example: front asked for on a device with only a back camera; findCameraId returns
            // 0, and this sets mIsFacingFront to false, so isFacingFront and swapCameras work from
            // the real side.
            mIsFacingFront = mCamera.mIsFacingFront;
            CameraUtils.setCameraDisplayOrientation(mActivity, cameraId, mCamera.mDevice);
            android.hardware.Camera.Parameters parameters = mCamera.mDevice.getParameters();
            Size previewSize = CameraUtils.findBestSize(parameters.getSupportedPreviewSizes(), MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
            android.hardware.Camera.Size pictureSize = CameraUtils.findMaxSize(parameters.getSupportedPictureSizes());
            parameters.setPreviewSize(previewSize.getWidthAsInt(), previewSize.getHeightAsInt());
            // findMaxSize can give null; the device's current picture size is then left as it is.
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
            CameraUtils.normalizeRotation(mActivity, cameraId, parameters);
            // None of the changes made to parameters above take effect until this call.
            mCamera.mDevice.setParameters(parameters);
            // The session is stopped before the caller hears of it, so isCameraDeviceInitialized
            // already reports false inside onCameraDisconnected.
            mCamera.mDevice.setErrorCallback((error, device) -> {
                stopCameraSession();
                mCameraCallback.onCameraDisconnected();
            });
            // The preview gets the same size that was just set in the parameters.
            mCameraPreview.refreshCamera(mCamera.mDevice, previewSize.getWidthAsInt(), previewSize.getHeightAsInt());
        } catch (RuntimeException e) {
            // Releases whatever got opened; if open itself threw, mCamera is still null and this
            // does nothing.
            stopCameraSession();
            // Some exceptions carry no message, so toString keeps the reason from being null.
            mCameraCallback.onCameraFailed(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Reached only when every step above succeeded.
        mCameraCallback.onCameraOpened();
    }

    public void stopCameraSession() {
        if (mCamera != null) {
            // The preview lets go of the device before the device is released; a second call finds
            // mCamera null and does nothing.
            mCameraPreview.releaseCamera();
            mCamera.release();
            mCamera = null;
        }
    }

    public boolean isCameraDeviceInitialized() {
        return mCamera != null;
    }

    /**
     * The JPEG is decoded and turned upright off the main thread.
     */
    public void takePicture() {
        // Computed on the main thread at the moment of the call, from the camera that is open now.
        final int rotation = CameraUtils.getNormalizedMediaRotation(mActivity, mCamera.mCameraId);
        // Only the JPEG callback is given; each picture is decoded and rotated on its own new
        // thread.
        mCamera.mDevice.takePicture(null, null, (data, device) -> new Thread(() -> {
            // Missing data and undecodable bytes both end as a null bitmap, which becomes the
            // failure callback.
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Example: a rotation of 90 turns a 4000x3000 image into 3000x4000; the true
                // argument filters the pixels while rotating.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            final Bitmap picture = bitmap;
            mActivity.runOnUiThread(() -> {
                if (picture == null) {
                    mCaptureResultListener.onImageCapturePostProcessingFailed();
                } else {
                    mCaptureResultListener.onImageCaptured(picture);
                }
            });
        }).start());
    }

    public void release() {
        stopCameraSession();
    }

    public boolean hasMultipleCameras() {
        // Counts cameras on every side, so two back cameras also count as multiple.
        return android.hardware.Camera.getNumberOfCameras() > 1;
    }

    /**
     * Example: with only a back camera, the flip asks for front, findCameraId falls back to 0, and
     * the reopen resets mIsFacingFront to false. If the surface is gone, the reopen waits for the
     * listener.
     */
    public void swapCameras() {
        stopCameraSession();
        mIsFacingFront = !mIsFacingFront;
        startCameraSession();
    }

    public boolean isFacingFront() {
        return mIsFacingFront;
    }
}
