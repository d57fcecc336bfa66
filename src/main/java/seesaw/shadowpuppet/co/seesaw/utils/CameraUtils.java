/*
 * Camera helpers built on the legacy android.hardware.Camera API and the system capture intent.
 * They pick preview and picture sizes from a camera's supported list, turn the display rotation
 * and a camera's mounting orientation into rotation values for the preview and for pictures, and
 * launch the capture activity writing to a file shared through a FileProvider. normalizeRotation
 * and setCameraDisplayOrientation both take their value from getNormalizedCameraRotation, which
 * relies on getDeviceDegrees; no state is kept between calls.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.common.collect.Ordering;

import java.io.File;
import java.io.IOException;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class CameraUtils {

    private static final int CAMERA_ORIENTATION_360_DEGREES = 360;

    public static String createJpegFileinCacheDirectory(Activity context) {
        // createTempFile inserts a unique number between the prefix and ".jpg", so two calls with
        // the same timestamp still get different files. On IOException the trace is printed and
        // null is returned.
        String timeStamp = DateTimeUtils.getFormattedTimestamp();
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getCacheDir();
        String imageFilePath = null;
        try {
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            imageFilePath = image.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFilePath;
    }

    public static Size findBestSize(List<Camera.Size> sizes, int width, int height) {
        // Orders by pixel area, so 640x480 (307200) sorts before 1280x720 (921600).
        Ordering ascendingSizeOrdering = new Ordering<Camera.Size>() {
            @Override
            public int compare(Camera.Size left, Camera.Size right) {
                int product1 = left.width * left.height;
                int product2 = right.width * right.height;
                if (product1 > product2) {
                    return 1;
                } else if (product1 == product2) {
                    return 0;
                }
                return -1;
            }
        };

        List<Camera.Size> sortedSizes = ascendingSizeOrdering.sortedCopy(sizes);

        // If there is no "smallest size" that can contain the desired size,
        // we pick the largest.
        Camera.Size bestSize = sortedSizes.get(sortedSizes.size() - 1);
        // Scans from the smallest area up and stops at the first size at least as wide and as tall
        // as requested that isValidSize accepts, e.g. sizes 640x480, 1280x720 and 1920x1080 with a
        // request of 1000x700 give 1280x720. An empty list fails before this, in get(-1), with
        // IndexOutOfBoundsException.
        for (Camera.Size size : sortedSizes) {
            if (size.width >= width &&
                    size.height >= height &&
                    CameraUtils.isValidSize(size)) {
                bestSize = size;
                break;
            }
        }
        return new Size(bestSize.width, bestSize.height);
    }

    public static Camera.Size findMaxSize(List<Camera.Size> sizes) {
        Ordering<Camera.Size> areaOrdering = new Ordering<Camera.Size>() {
            @Override
            public int compare(Camera.Size first, Camera.Size second) {
                int area1 = first.height * first.width;
                int area2 = second.height * second.width;
                return (area1 > area2) ? 1 : -1;
            }
        };

        // max returns the size with the largest width times height; an empty list makes
        // Ordering.max throw NoSuchElementException.
        return areaOrdering.max(sizes);
    }

    /**
     * Get the current display rotation in degrees.
     */
    public static int getCameraRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Configuration config = context.getResources().getConfiguration();
        // swap is true when the reported orientation disagrees with a portrait-natural screen:
        // rotation 0 or 180 while the configuration says landscape, or 90 or 270 while it says
        // portrait.
        boolean swap =
                ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                        config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                        ||
                        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                                config.orientation == Configuration.ORIENTATION_PORTRAIT);

        int degreesRotated = 0;
        // Example: a phone held upright reports ROTATION_0 and portrait, so swap is false and 90
        // is returned; a device reporting landscape at ROTATION_0 has swap true and gets 0.
        // Unknown rotation values give 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degreesRotated = swap ? 0 : 90;
                break;
            case Surface.ROTATION_90:
                degreesRotated = swap ? 270 : 0;
                break;
            case Surface.ROTATION_180:
                degreesRotated = swap ? 180 : 270;
                break;
            case Surface.ROTATION_270:
                degreesRotated = swap ? 90 : 180;
                break;
            default:
                degreesRotated = 0;
                break;
        }

        return degreesRotated;
    }

    private static int getDeviceDegrees(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        // Maps the Surface rotation constant to degrees; any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return degrees;
    }

    public static int getNormalizedCameraRotation(Activity activity, int cameraId) {
        int phoneRotation = getDeviceDegrees(activity);
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int rotation = 0;
        // Front camera: the sum of sensor orientation and device rotation is subtracted from 360
        // because the front preview is mirrored, then wrapped into 0..359; e.g. orientation 270
        // with the phone at 0 gives 360 - 270 = 90, and with the phone at 90 gives (360 - 0) % 360
        // = 0. Back camera: orientation 90 with the phone at 0 gives 90, and adding 360 before %
        // keeps the result non-negative when phoneRotation exceeds the orientation.
        switch (camInfo.facing) {
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                rotation = ((CAMERA_ORIENTATION_360_DEGREES - (camInfo.orientation + phoneRotation) % CAMERA_ORIENTATION_360_DEGREES) % CAMERA_ORIENTATION_360_DEGREES);
                break;
            case Camera.CameraInfo.CAMERA_FACING_BACK:
            default:
                rotation = (camInfo.orientation - phoneRotation + CAMERA_ORIENTATION_360_DEGREES) % CAMERA_ORIENTATION_360_DEGREES;
                break;
        }
        return rotation;
    }

    public static int getNormalizedMediaRotation(Activity activity, int cameraId) {
        int phoneRotation = getDeviceDegrees(activity);
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int rotation = 0;
        // Same back-camera formula as getNormalizedCameraRotation, but the front case is the plain
        // sum without subtracting from 360: orientation 270 with the phone at 0 gives 270 here and
        // 90 there.
        switch (camInfo.facing) {
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                rotation = (camInfo.orientation + phoneRotation) % CAMERA_ORIENTATION_360_DEGREES;
                break;
            case Camera.CameraInfo.CAMERA_FACING_BACK:
            default:
                rotation = (camInfo.orientation - phoneRotation + CAMERA_ORIENTATION_360_DEGREES) % CAMERA_ORIENTATION_360_DEGREES;
                break;
        }
        return rotation;
    }


    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int winWidth, int winHeight) {
        double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) winWidth / winHeight;
        // Null sizes return null; targetRatio is already computed from the window before this
        // check.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiffHeight = Double.MAX_VALUE;

        int targetHeight = winHeight;

        // First pass: among sizes whose width/height ratio is within 0.1 of the window's, keep the
        // one with the nearest height, with ties keeping the earlier size because the comparison
        // is strict. E.g. a 1920x1080 window (ratio 1.78) accepts 1280x720 (difference 360) but
        // prefers 1920x1080 (difference 0), and skips 640x480 (ratio 1.33).
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                optimalSize = size;
                minDiffHeight = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Second pass ignores the ratio and takes the nearest height overall; an empty list
            // still returns null.
            minDiffHeight = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                    optimalSize = size;
                    minDiffHeight = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    /**
     * findBestSize passes over any size this rejects, so on a device where no listed size is
     * accepted it falls back to the largest size.
     */
    public static Boolean isValidSize(Camera.Size size) {
        // On Kindle Fire devices only a 1920x1088 size is accepted
        if (Utils.isKindleFire()) {
            return (size.width == 1920 && size.height == 1088);
        }

        return true;
    }

    public static void normalizeRotation(Activity context, int cameraId, Camera.Parameters parameters) {
        int correctedRotation = getNormalizedCameraRotation(context, cameraId);

        // Sets only the picture rotation in the parameters; they take effect once the caller
        // applies them to the camera.
        parameters.setRotation(correctedRotation);
    }

    public static void setCameraDisplayOrientation(Activity context, int cameraId, Camera camera){
        // Uses the same value as normalizeRotation, so the preview and the saved picture are
        // turned by the same angle.
        camera.setDisplayOrientation(getNormalizedCameraRotation(context, cameraId));

    }

    public static void startCameraActivityForResult(Activity context, String imagePath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With a path, the capture goes to a content Uri from the FileProvider whose authority is
        // the package name plus ".provider"; without one the intent carries no EXTRA_OUTPUT.
        // Request code 110 is the one BlogController.handleBlogHeaderImageUploadResult matches for
        // camera results.
        if (imagePath != null) {
            Uri uri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    new File(imagePath));

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        context.startActivityForResult(intent, 110);
    }
}
