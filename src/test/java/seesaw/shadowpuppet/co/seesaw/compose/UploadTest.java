/*
 * Checks S3UploadService's asset upload by uploading a temporary text file under session key 7 and
 * recording every AssetUploadEvent posted on the app's event bus. startAssetUpload has already
 * posted PENDING when it returns. A successful job ends with SUCCESS, which carries the file path,
 * the byte count and an asset id whose stored bytes must equal the file's. If the session key is
 * cleared before the job runs, PENDING stays the only event.
 */
package seesaw.shadowpuppet.co.seesaw.compose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import seesaw.shadowpuppet.co.seesaw.service.S3UploadService;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;

/** S3UploadService: an asset asked an upload URL of the backend, then sent to object storage. */
public class UploadTest extends ComposeTest {
    /**
     * Collects every event posted on the bus in arrival order; lastStatus reads the newest one.
     */
    private final List<S3UploadService.AssetUploadEvent> events = new ArrayList<>();
    private File asset;

    @Before
    public void anAssetAndItsListener() throws Exception {
        asset = File.createTempFile("asset", ".txt");
        Files.write(asset.toPath(), "a page of notes".getBytes(StandardCharsets.UTF_8));
        // A new subscriber is registered on the shared bus for each test. Guava calls its
        // @Subscribe method for every posted event of the matching type.
        AppConfig.getInstance().getEventBus().register(new Object() {
            @Subscribe
            public void on(S3UploadService.AssetUploadEvent event) {
                events.add(event);
            }
        });
    }

    private String lastStatus() {
        // Returns null until an event arrives, which is why the wait below calls equals on SUCCESS
        // rather than on this value.
        return events.isEmpty() ? null : events.get(events.size() - 1).getAssetUploadStatus();
    }

    @Test
    public void anAssetIsUploadedToStorage() throws Exception {
        // The upload is started with the same key as the current session, so the job carries on.
        S3UploadService.setSessionKey(7);
        S3UploadService.startAssetUpload(RuntimeEnvironment.getApplication(), asset.getPath(), 7);
        assertEquals(S3UploadService.AssetUploadEvent.PENDING, lastStatus());
        idleUntil(() -> S3UploadService.AssetUploadEvent.SUCCESS.equals(lastStatus()));

        S3UploadService.AssetUploadEvent success = events.get(events.size() - 1);
        assertEquals(asset.getPath(), success.getLocalFilePath());
        // The count of bytes written must equal the file's whole length.
        assertEquals(asset.length(), success.getBytesWrittenToOutputStream());
        assertArrayEquals(Files.readAllBytes(asset.toPath()), stored(success.getAssetS3Id()));
    }

    /** The canvas that started it has closed (its session key is gone): the job sends nothing and reports nothing. */
    @Test
    public void anUploadOfAClosedSessionStops() throws Exception {
        S3UploadService.setSessionKey(7);
        S3UploadService.startAssetUpload(RuntimeEnvironment.getApplication(), asset.getPath(), 7);
        // The key is cleared before the job has run, so when it runs its key of 7 no longer
        // matches.
        S3UploadService.setSessionKey(null);
        // Waits until JobRunner.ran reads 1, so the event checks below come after the job has run
        // and not before.
        idleUntil(() -> JobRunner.ran == 1);

        assertEquals(1, events.size());
        assertEquals(S3UploadService.AssetUploadEvent.PENDING, lastStatus());
    }
}
