/*
 * Robolectric tests of the "file" bridge of MainActivity's page, driven through Page. Each test
 * posts a message and plays the part of whatever the app hands the work to: the document picker,
 * the share sheet, DownloadManager or an HTTP server on a loopback port. It then reads the reply
 * the page was sent, or the scripts the RecordingWebView shadow kept. The helpers make the inputs:
 * document files in the cache, a WAV tone, and uploads aimed at the server that serve starts. That
 * server is held in a field so that stopServer ends it after each test, failed ones included.
 */
package co.dordenia.gc_proto_dev.media

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.google.android.gms.internal.mlkit_vision_barcode.LocalServerAddress
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class FileJobsTest {
    /**
     * The three media read permissions, passed to Page so they are granted before the activity is
     * built.
     */
    private val media = arrayOf(READ_MEDIA_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** A file the document picker hands over. */
    private fun Page.document(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Posts openChooser and answers the started picker at once, so documents must hold at least
     * one Uri or documents[0] throws; the reply is read later with the returned id.
     */
    private fun Page.pick(uploadLimits: Map<String, Int>, vararg documents: Uri): String {
        val id = post("file", "openChooser", mapOf("type" to "library", "mimeTypes" to listOf("*/*"), "allowMultiple" to true, "uploadLimits" to uploadLimits))
        // The first Uri makes the ClipData and each further one is added as an item, in the order
        // the assets are expected back.
        val picked = ClipData.newRawUri("", documents[0]).apply { documents.drop(1).forEach { addItem(ClipData.Item(it)) } }
        answer(Activity.RESULT_OK, Intent().also { it.clipData = picked })
        return id
    }

    /** One second of a 16-bit mono 8 kHz tone. */
    private fun wav(samples: Int = 8000): ByteArray = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN).apply {
        // RIFF header: the chunk size counts every byte after its first 8, so for 8000 samples it
        // is 36 + 16000 = 16036 of the 16044 allocated.
        put("RIFF".toByteArray()).putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray()).putInt(16)
        // fmt fields: PCM format 1, one channel, 8000 samples a second, byte rate 8000 × 2 =
        // 16000, block size 2, 16 bits per sample.
        putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(2 * samples)
        // Amplitude 8000 stays well inside the 16-bit range; sin(it / 10) repeats about every 63
        // samples, near 127 Hz at this rate.
        repeat(samples) { putShort((8000 * sin(it / 10.0)).toInt().toShort()) }
    }.array()

    @Test
    fun openChooserRepliesWithThePickedFilesAsAssetsWithTheWavAsMp3() {
        val page = Page(*media)
        // The limits allow two images and one audio file, so one of each fits.
        val id = page.pick(mapOf("image" to 2, "audio" to 1), page.document("drawing.png", ByteArray(400)), page.document("voice.wav", wav()))

        val assets = JSONObject(page.reply(id)).getJSONArray("assets")
        // The PNG keeps its 400 bytes, while the WAV comes back converted, renamed and typed as
        // MP3.
        assertEquals(2, assets.length())
        assertEquals("android_image_upload.png", assets.getJSONObject(0).getString("fileName"))
        assertEquals(400, assets.getJSONObject(0).getInt("fileSize"))
        assertEquals("android_audio_upload.mp3", assets.getJSONObject(1).getString("fileName"))
        assertEquals("audio/mpeg", assets.getJSONObject(1).getString("mimeType"))
    }

    @Test
    fun openChooserRefusesMoreFilesThanTheLimitAndTypesNotAllowed() {
        val page = Page(*media)
        // Three images against an image limit of 1; the test expects the video allowance to make
        // no room for them.
        val tooMany = page.pick(mapOf("image" to 1, "video" to 2), page.document("a.png", ByteArray(1)), page.document("b.png", ByteArray(1)), page.document("c.png", ByteArray(1)))
        assertEquals("tooManyItems", page.errorCode(tooMany))

        // A PDF falls under no key of the limits map.
        val pdf = page.pick(mapOf("image" to 1), page.document("worksheet.pdf", ByteArray(1)))
        assertEquals("invalidDocumentPickerAssets", page.errorCode(pdf))
    }

    @Test
    fun saveImageAssetSavesTheDataUrlAsALocalAsset() {
        val page = Page()
        // Bytes 0 to 249, wrapping to negative past 127, so a mismatch at any position shows.
        val png = ByteArray(250) { it.toByte() }
        val id = page.post("file", "saveImageAsset", mapOf("asset" to "image/png;base64," + Base64.getEncoder().encodeToString(png), "origin" to "link_image"))

        val asset = JSONObject(page.reply(id))
        assertEquals("android_link_image.png", asset.getString("fileName"))
        // assetUrl names the saved file by its path after /AndroidLocalFile; reading that path
        // must give back the decoded bytes.
        assertArrayEquals(png, File(asset.getString("assetUrl").substringAfter("/AndroidLocalFile")).readBytes())
    }

    @Test
    fun shareShowsTheShareSheetAndReplies() {
        val page = Page()
        val id = page.post("file", "share", mapOf("type" to "link", "url" to "https://app.classroom.example/p/1"))

        assertEquals("\"null\"", page.reply(id))
        // The started activity is a chooser; the send intent carrying the link sits in its
        // EXTRA_INTENT.
        val shared = shadowOf(page.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://app.classroom.example/p/1", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadEnqueuesEachAssetIntoDownloadsAndReplies() {
        val page = Page(*media)
        val assets = listOf(mapOf("fileName" to "report.pdf", "url" to "https://assets.classroom.example/report.pdf"), mapOf("fileName" to "photo.jpg", "url" to "https://assets.classroom.example/photo.jpg"))
        val id = page.post("file", "download", mapOf("assets" to assets))

        assertEquals("\"null\"", page.reply(id))
        val downloads = shadowOf(page.activity.getSystemService(DownloadManager::class.java))
        assertEquals(2, downloads.requestCount)
        // The saved name is the asset's name with a two-digit, two-digit, four-digit date stamp
        // put before the extension.
        assertTrue(shadowOf(downloads.getRequest(0)).destination.lastPathSegment!!.matches(Regex("report-\\d\\d-\\d\\d-\\d{4}\\.pdf")))
    }

    private fun serve(handler: HttpHandler): String {
        // Port 0 lets the system pick a free port, and the context on "/" sends every path to the
        // handler.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", handler); start() }
        return "http://127.0.0.1:${server!!.address.port}/uploads/drawing.png"
    }

    private fun Page.upload(url: String, bytes: Int, folder: File = activity.cacheDir): Pair<String, File> {
        // Byte i holds i cut to a byte, so the content depends on position; the default folder is
        // the cache.
        val asset = File(folder, "drawing.png").apply { writeBytes(ByteArray(bytes) { it.toByte() }) }
        // The asset URL joins LocalServerAddress.baseUrl, /AndroidLocalFile and the file's path,
        // the form the app reads local assets from.
        val id = post("file", "upload", mapOf("uploadUrl" to url, "assetUrl" to "${LocalServerAddress.baseUrl}/AndroidLocalFile${asset.path}", "uploadHeaders" to mapOf("Content-Type" to "image/png")))
        return id to asset
    }

    @Test
    fun uploadPutsTheAssetAndBroadcastsItsProgress() {
        var received = ByteArray(0)
        // Keeps the whole request body and answers 200 with no body (length -1).
        val url = serve { exchange -> received = exchange.requestBody.readBytes(); exchange.sendResponseHeaders(200, -1); exchange.close() }
        val page = Page()
        val (id, asset) = page.upload(url, 5000)

        assertEquals("\"null\"", page.reply(id))
        assertArrayEquals(asset.readBytes(), received)
        val progress = page.scripts.filter { it.startsWith("window.nativeBridgeMessageHandler.broadcast(${JSONObject.quote("nativeUploadProgress:$url")}") }
        // With 5000 bytes sent 2048 at a time, progress is broadcast at 2048, 4096 and 5000.
        assertEquals(3, progress.size) // 2 KiB at a time
        assertTrue(progress.all { it.contains("\"total\":5000") })

        // a file out of the cache, where the page's assets are kept, is not sent
        val (private, _) = page.upload(url, 10, page.activity.filesDir)
        assertEquals("invalidAssetRequest", page.errorCode(private))
    }

    @Test
    fun cancelUploadStopsTheUploadAndBothReply() {
        val arrived = CountDownLatch(1)
        // Signals that the request arrived, then holds it 2 s without a response, so the upload is
        // still open when cancelled.
        val url = serve { arrived.countDown(); Thread.sleep(2000); it.close() }
        val page = Page()
        val (upload, _) = page.upload(url, 100)
        // Waits, up to 10 s, so the cancel meets an upload already under way.
        assertTrue(arrived.await(10, TimeUnit.SECONDS))

        val cancel = page.post("file", "cancelUpload", mapOf("uploadUrl" to url))
        assertEquals("\"null\"", page.reply(cancel))
        // The cancelled upload still gets its own reply, with an error code.
        assertEquals("userCancelled", page.errorCode(upload))
    }
}
