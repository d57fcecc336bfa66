package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

/**
 * One of the device's cameras, opened through the android.hardware.Camera API.
 */
public class Camera {

    /**
     * What becomes of the camera a CameraManager opens.
     */
    public interface Callback {
        void onCameraOpened();

        void onCameraFailed(String failureReason);

        void onCameraDisconnected();
    }

    final int mCameraId;
    final boolean mIsFacingFront;
    final android.hardware.Camera mDevice;

    private Camera(int cameraId, boolean isFacingFront, android.hardware.Camera device) {
        mCameraId = cameraId;
        mIsFacingFront = isFacingFront;
        mDevice = device;
    }

    /**
     * Throws RuntimeException when the camera can't be opened (in use, or no such camera).
     */
    static Camera open(int cameraId) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        boolean isFacingFront = info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        return new Camera(cameraId, isFacingFront, android.hardware.Camera.open(cameraId));
    }

    /**
     * The first camera facing the given way, else the first camera; -1 when there is none.
     */
    static int findCameraId(boolean facingFront) {
        int count = android.hardware.Camera.getNumberOfCameras();
        for (int cameraId = 0; cameraId < count; cameraId++) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            if ((info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) == facingFront) {
                return cameraId;
            }
        }
        return count > 0 ? 0 : -1;
    }

    void release() {
        mDevice.release();
    }
}
