package seesaw.shadowpuppet.co.seesaw.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void onlyTheSupportedTypesCountAsTheirKind() {
        assertTrue(FileUtils.isVideoMimeType("video/quicktime"));
        assertTrue(FileUtils.isAudioMimeType("audio/x-wav"));
        assertTrue(FileUtils.isImageMimeType("image/png"));
        assertTrue(FileUtils.isDocumentMimeType("application/vnd.google-apps.presentation"));
        assertFalse(FileUtils.isImageMimeType("image/gif"));
        assertFalse(FileUtils.isVideoMimeType(null));
        assertEquals("mp4", FileUtils.getFileExtensionFromPath("/cache/clip.v2.mp4"));
        assertEquals("", FileUtils.getFileExtensionFromPath("/cache/dir.d/clip"));
    }

    @Test
    public void dataUrlsAndUrisAreCopiedIntoTheCache() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File saved = new File(FileUtils.saveDataUrlToCache("data:text/plain;base64,aGVsbG8="));
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        File directory = new File(context.getCacheDir(), "copies");
        directory.mkdirs();
        assertTrue(FileUtils.copyUri(context, Uri.fromFile(saved), directory.getPath(), "copy"));
        File copy = new File(directory, "copy");
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(5, FileUtils.getFileSize(context, Uri.fromFile(copy)));
        assertEquals(-1, FileUtils.getFileSize(context, Uri.fromFile(new File(directory, "missing"))));

        FileUtils.deleteRecursive(directory);
        assertFalse(directory.exists());
    }
}
