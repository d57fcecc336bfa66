package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Files in the app's cache, and the file types the app takes (Constants.SUPPORTED_*_TYPES).
 * The helpers without a Context write to java.io.tmpdir, which Android points at the app's
 * cache directory.
 */
public class FileUtils {

    public static boolean isVideoMimeType(String mimeType) {
        return Arrays.asList(Constants.SUPPORTED_VIDEO_TYPES).contains(mimeType);
    }

    public static boolean isAudioMimeType(String mimeType) {
        return Arrays.asList(Constants.SUPPORTED_AUDIO_TYPES).contains(mimeType);
    }

    public static boolean isImageMimeType(String mimeType) {
        return Arrays.asList(Constants.SUPPORTED_IMAGE_TYPES).contains(mimeType);
    }

    public static boolean isDocumentMimeType(String mimeType) {
        return Arrays.asList(Constants.SUPPORTED_DOCUMENT_TYPES).contains(mimeType);
    }

    /**
     * The text after the last dot of the file name, without the dot; "" when it has none.
     */
    public static String getFileExtensionFromPath(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Null when the extension names no known type.
     */
    public static String getMimeTypeFromPath(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionFromPath(path).toLowerCase(Locale.US));
    }

    /**
     * Deletes the file, or the directory with all it holds.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * A new, not yet existing path in the cache directory, named for the type's extension.
     */
    public static String createCachePath(Context context, String mimeType) {
        return new File(context.getCacheDir(), UUID.randomUUID() + getDotExtension(mimeType)).getPath();
    }

    /**
     * Decodes a data URL ("data:image/png;base64,...", or URL-encoded text without ";base64")
     * into a new cache file and returns its path.
     */
    public static String saveDataUrlToCache(String dataUrl) throws IOException {
        int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
        if (comma < 0 || !dataUrl.startsWith("data:")) {
            throw new IOException("Not a data URL");
        }
        String header = dataUrl.substring("data:".length(), comma);
        String data = dataUrl.substring(comma + 1);
        boolean isBase64 = header.endsWith(";base64");
        String mimeType = header.split(";")[0];
        byte[] bytes = isBase64 ? Base64.decode(data, Base64.DEFAULT) : Uri.decode(data).getBytes("UTF-8");

        File file = File.createTempFile("asset", getDotExtension(mimeType));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getPath();
    }

    /**
     * Null when the image can't be read or written.
     */
    public static String saveImageUriToCache(Context context, Uri uri) {
        String path = createCachePath(context, context.getContentResolver().getType(uri));
        File file = new File(path);
        return copyUri(context, uri, file.getParent(), file.getName()) ? path : null;
    }

    public static String saveAudioUriToCache(Context context, String mimeType, Uri uri) throws IOException {
        File file = new File(createCachePath(context, mimeType));
        copy(context, uri, file);
        return file.getPath();
    }

    /**
     * Null when the bitmap can't be written.
     */
    public static String saveImageBitmapToCache(Bitmap bitmap, Bitmap.CompressFormat format) {
        try {
            File file = File.createTempFile("image",
                    format == Bitmap.CompressFormat.JPEG ? ".jpg" : "." + format.name().toLowerCase(Locale.US));
            try (OutputStream out = new FileOutputStream(file)) {
                return bitmap.compress(format, 100, out) ? file.getPath() : null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies what the uri holds to the named file in the directory; false when that fails.
     */
    public static boolean copyUri(Context context, Uri uri, String directoryPath, String fileName) {
        try {
            copy(context, uri, new File(directoryPath, fileName));
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * The size in bytes, or -1 when the uri can't be read or its size is unknown.
     */
    public static long getFileSize(Context context, Uri uri) {
        try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return descriptor == null ? -1 : descriptor.getLength();
        } catch (IOException | SecurityException e) {
            return -1;
        }
    }

    /**
     * Tells the backend's log of a file picked from Google Drive (its documents provider), with
     * its type and where it was picked.
     */
    public static void logGoogleDriveUsageIfNecessary(Uri uri, String mimeType, String source) {
        if (uri.getAuthority() != null && uri.getAuthority().startsWith("com.google.android.apps.docs")) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("mime_type", mimeType);
            payload.put("source", source);
            NetworkAdaptor.logDebugInfoWithPayload("google_drive_import", "Google Drive import", payload);
        }
    }

    private static void copy(Context context, Uri uri, File target) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Could not open " + uri);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
    }

    /**
     * ".png" for "image/png"; "" when the type is unknown.
     */
    private static String getDotExtension(String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null ? "" : "." + extension;
    }
}
