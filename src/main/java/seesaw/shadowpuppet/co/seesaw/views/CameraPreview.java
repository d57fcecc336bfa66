package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

/**
 * Shows a camera's preview on this view's surface texture, keeping the preview size's aspect ratio
 * (turned upright when the view is taller than wide).
 */
public class CameraPreview extends TextureView {
    private static final String LOG_TAG = "CameraPreview";

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public CameraPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Stops the preview of any camera shown before, then starts the given camera's preview of
     * the given size on this view. Call it once the surface texture is available.
     */
    public void refreshCamera(Camera camera, int previewWidth, int previewHeight) {
        releaseCamera();
        mCamera = camera;
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        requestLayout();

        try {
            camera.setPreviewTexture(getSurfaceTexture());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Cannot start the camera preview", e);
        }
    }

    /**
     * Stops the preview; releasing the camera itself is left to its owner.
     */
    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mPreviewWidth == 0 || mPreviewHeight == 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Camera sizes are landscape; a portrait view shows them turned a quarter.
        float ratio = height > width
                ? (float) Math.max(mPreviewWidth, mPreviewHeight) / Math.min(mPreviewWidth, mPreviewHeight)
                : (float) Math.min(mPreviewWidth, mPreviewHeight) / Math.max(mPreviewWidth, mPreviewHeight);
        // Fit inside the given space: shrink whichever side is too long for the ratio.
        if (height > width * ratio) {
            height = Math.round(width * ratio);
        } else {
            width = Math.round(height / ratio);
        }
        setMeasuredDimension(width, height);
    }
}
