/*
 * Checks a picked video or audio file by reading its size and duration, reads a video's display
 * size, and suggests a bit rate for it. It also tests whether the microphone is free, and copies a
 * video into the asset directory along with a JPEG thumbnail. Every metadata read goes through one
 * helper that turns any retriever failure into null. Callers either test for that null or turn it
 * into an IOException.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.model.VideoInfoObject;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

/**
 * Checks and copies of the videos and audio the user adds.
 */
public class AudioVideoUtils {
    /** Bits per pixel of each frame at 30 frames a second. */
    private static final double BITS_PER_PIXEL = 0.1;

    public enum ConstraintExceededType {
        NONE,
        SIZE,
        ERROR
    }

    /**
     * Video and audio go through the same check; the two entry points differ only in name.
     */
    public static ConstraintExceededType getConstraintExceededTypeFromVideoUri(Context context, Uri videoUri) {
        return getConstraintExceededType(context, videoUri);
    }

    public static ConstraintExceededType getConstraintExceededTypeFromAudioUri(Context context, Uri audioUri) {
        return getConstraintExceededType(context, audioUri);
    }

    /**
     * ERROR when the file can't be read or has no duration; SIZE when it is over the
     * "max-video-size-creative-tools" limit, which holds for audio too.
     */
    private static ConstraintExceededType getConstraintExceededType(Context context, Uri uri) {
        long size = FileUtils.getFileSize(context, uri);
        // A negative size or a missing duration gives ERROR before the size limit is consulted.
        if (size < 0 || extractMetadata(context, uri, MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
            return ConstraintExceededType.ERROR;
        }
        // Only a size strictly over the limit counts, so a file exactly at the limit is NONE.
        return size > FeatureFlagManager.getInstance().evaluateMaxFileSizeInBytes() ? ConstraintExceededType.SIZE : ConstraintExceededType.NONE;
    }

    private static String extractMetadata(Context context, Uri uri, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws a RuntimeException on content it cannot open, and that is
            // reported as null, like a missing key.
            retriever.setDataSource(context, uri);
            return retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release can throw; catching it here keeps such a failure from replacing the value
            // being returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }

    /**
     * The frame size as shown, rotation applied.
     */
    public static Size extractSizeFromUri(Context context, Uri videoUri) throws IOException {
        // Each key opens its own retriever, so the file is opened three times.
        String width = extractMetadata(context, videoUri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = extractMetadata(context, videoUri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String rotation = extractMetadata(context, videoUri, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (width == null || height == null) {
            throw new IOException("Could not read the video's size");
        }
        // A rotation of 90 or 270 swaps width and height: a 1920x1080 stream marked 90 gives
        // Size(1080, 1920). A null or any other rotation keeps them as stored.
        boolean turned = "90".equals(rotation) || "270".equals(rotation);
        return turned ? new Size(Float.parseFloat(height), Float.parseFloat(width)) : new Size(Float.parseFloat(width), Float.parseFloat(height));
    }

    public static int calculateBitRateFromSize(Size size) {
        // Width × height × 30 frames × 0.1 bits, cast to int: 1280x720 gives 921,600 × 30 × 0.1 =
        // 2,764,800.
        return (int) (size.width * size.height * 30 * BITS_PER_PIXEL);
    }

    /**
     * True unless another app is recording from the microphone.
     */
    public static boolean isMicrophoneAvailableForUse(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any active recording configuration counts as busy, whatever its source.
        return audioManager.getActiveRecordingConfigurations().isEmpty();
    }

    /**
     * A frame of the video as a JPEG in the cache.
     */
    public static String saveThumbnailForVideoToCache(String videoPath) throws IOException {
        // MINI_KIND asks for a small frame; a null bitmap and a failed save both end in the
        // IOException below.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        String thumbnailPath = thumbnail == null ? null : FileUtils.saveImageBitmapToCache(thumbnail, Bitmap.CompressFormat.JPEG);
        if (thumbnailPath == null) {
            throw new IOException("Could not make a thumbnail of " + videoPath);
        }
        return thumbnailPath;
    }

    /**
     * Copies the video into the asset directory and makes its thumbnail.
     */
    public static VideoInfoObject saveVideoToCacheAtUri(Context context, Uri videoUri) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(videoUri));
        // A random UUID gives each copy its own name in the shared directory; mp4 is used when the
        // content type maps to no known extension.
        String fileName = UUID.randomUUID() + "." + (extension == null ? "mp4" : extension);
        File directory = CanvasAutoSave.getOutputDirectoryForAsset();
        // copyUri reports failure by returning false, which is turned into an IOException here.
        if (!FileUtils.copyUri(context, videoUri, directory.getPath(), fileName)) {
            throw new IOException("Could not copy " + videoUri);
        }
        String videoPath = new File(directory, fileName).getPath();
        // The thumbnail is made from the copied file, not the source uri; if it fails, the
        // exception is thrown after the copy is already on disk.
        return new VideoInfoObject(videoPath, saveThumbnailForVideoToCache(videoPath));
    }
}
