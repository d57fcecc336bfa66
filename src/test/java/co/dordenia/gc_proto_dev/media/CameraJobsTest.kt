/*
 * Tests the camera bridge's photo, video and QR-scan jobs by posting messages through a Page
 * helper and reading its JSON replies. The test stands in for the capture apps and the scanner
 * screen, then hands their results back with page.answer. installCaptureApp registers a fake
 * activity for a capture action, since Robolectric's package manager starts with none.
 * RecordedVideo shadows MediaMetadataRetriever so a recorded file yields a frame and a duration.
 */
package co.dordenia.gc_proto_dev.media

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import co.dordenia.gc_proto_dev.ResultHandler
import co.dordenia.gc_proto_dev.ScanQRCodeActivity
import co.dordenia.gc_proto_dev.ScanResultHandler
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import java.io.File
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** What a capture app's recording gives MediaMetadataRetriever: a first frame, and 2.5 s. */
@Implements(MediaMetadataRetriever::class)
class RecordedVideo : ShadowMediaMetadataRetriever() {
    /**
     * An 8×6 ARGB bitmap serves as the recording's frame, from which the reply's thumbnail is
     * made.
     */
    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)

    /**
     * The duration is given in milliseconds: "2500" becomes 2.5 in the reply.
     */
    @Implementation
    override fun extractMetadata(keyCode: Int): String? = if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) "2500" else null
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, RecordedVideo::class])
class CameraJobsTest {
    /**
     * Registers a ResolveInfo for the bare action, so an intent for it resolves to a fake
     * "Capture" activity in "capture.app".
     */
    private fun installCaptureApp(action: String) {
        val app = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "capture.app"; name = "Capture" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(action), app)
    }

    @Test
    fun takePhotoRepliesWithThePhotoTheCameraAppSaved() {
        val page = Page(CAMERA)
        installCaptureApp(MediaStore.ACTION_IMAGE_CAPTURE)
        val id = page.post("camera", "takePhoto")
        // The handler passes the camera app an EXTRA_OUTPUT Uri. Writing 300 bytes there plays the
        // camera app saving its photo, and RESULT_OK with no data makes the handler read the file
        // it supplied.
        val output = page.started().getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        page.activity.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(300)) }
        page.answer(Activity.RESULT_OK, null)

        val asset = JSONObject(page.reply(id))
        assertEquals("android_camera_photo.jpg", asset.getString("fileName"))
        assertEquals("image/jpeg", asset.getString("mimeType"))
        // fileSize is the 300 bytes written to the output Uri.
        assertEquals(300, asset.getInt("fileSize"))
    }

    @Test
    fun takeVideoRepliesWithTheRecordingItsThumbnailAndDuration() {
        val page = Page(CAMERA, RECORD_AUDIO)
        // With no app that records video the request fails at once instead of waiting.
        assertEquals("videoProcessingFailed", page.errorCode(page.post("camera", "takeVideo")))
        installCaptureApp(MediaStore.ACTION_VIDEO_CAPTURE)
        // The recording is returned as the result intent's data Uri; its 700 bytes become
        // fileSize.
        val recording = File(page.activity.cacheDir, "recording.webm").apply { writeBytes(ByteArray(700)) }
        val id = page.post("camera", "takeVideo")
        page.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(recording)))

        val asset = JSONObject(page.reply(id))
        assertEquals("android_video_recording.webm", asset.getString("fileName"))
        assertEquals(700, asset.getInt("fileSize"))
        // The 2500 ms from RecordedVideo, divided by 1000, gives 2.5 seconds.
        assertEquals(2.5, asset.getDouble("duration"), 0.0)
        assertEquals("android_video_recording_thumbnail.png", asset.getJSONObject("thumbnail").getString("fileName"))
    }

    @Test
    fun scanQRCodeRepliesWithTheScannedTextOrThatNoCameraWasFound() {
        val page = Page(CAMERA)
        // Android starts ML Kit's provider with the app; Robolectric only when asked.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "co.dordenia.gc_proto_dev.mlkitinitprovider")
        val scan = page.post("camera", "scanQRCode")
        // ML Kit found a QR code in a frame of the scanner screen that qrScannerLauncher started.
        val scanner = Robolectric.buildActivity(ScanQRCodeActivity::class.java, page.started()).create().get()
        // The Barcode is built from a proxy BarcodeSource whose getRawValue returns the scanned
        // text and whose format and value type are 0; every other call returns null.
        val source = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
            when (method.name) { "getRawValue" -> "https://classroom.example/join/ABC"; "getFormat", "getValueType" -> 0; else -> null }
        } as BarcodeSource
        // Calling ScanResultHandler's onSuccess as ML Kit would makes the scanner set its result,
        // which is then answered to the page.
        ScanResultHandler(ResultHandler(scanner, 2)).onSuccess(listOf(Barcode(source)))
        page.answer(shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("https://classroom.example/join/ABC", JSONObject(page.reply(scan)).getString("qrData"))

        // Robolectric's device has no camera: the scanner ends with result code 3.
        val noCamera = page.post("camera", "scanQRCode")
        val camera = Robolectric.buildActivity(ScanQRCodeActivity::class.java, page.started()).setup().get()
        // Waits in real time, at most 200 rounds of 50 ms (10 s), draining the main looper each
        // round until the scanner finishes.
        repeat(200) { if (!camera.isFinishing) { page.idle(); Thread.sleep(50) } }
        page.answer(shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        assertEquals("cameraNotDetected", page.errorCode(noCamera))
    }

    @Test
    fun aDeniedCameraPermissionRepliesWithAnError() {
        val page = Page()
        val id = page.post("camera", "takePhoto")
        // With no permissions granted, takePhoto asks for CAMERA alone.
        assertEquals(listOf(CAMERA), shadowOf(page.activity).lastRequestedPermission.requestedPermissions.toList())
        // Denying CAMERA is answered to the page as cameraPermissionDenied.
        page.activity.onRequestPermissionsResult(2, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("cameraPermissionDenied", page.errorCode(id))
    }
}
