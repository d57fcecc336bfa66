/*
 * Turns file-related messages from the web page into native work. Each recognized action returns a
 * CompletableDeferred straight away, and it is completed later, either here or by the activity.
 * The chooser and download actions park their deferred in a field on MainActivity, then either
 * continue at once or ask for storage or media permissions. Saving an image asset checks the asset
 * kind and parses its origin, then hands off to the activity. Sharing and cancelling finish at
 * once, while an upload enqueues an HTTP PUT and records the call in PendingRequests.pending under
 * its upload URL, so that a later cancelUpload with the same URL can find and cancel it.
 */
package co.dordenia.gc_proto_dev.handlers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.dordenia.gc_proto_dev.AssetOrigin
import co.dordenia.gc_proto_dev.FileCallback
import co.dordenia.gc_proto_dev.FileRequestBody
import co.dordenia.gc_proto_dev.HttpCalls
import co.dordenia.gc_proto_dev.JavascriptMessage
import co.dordenia.gc_proto_dev.JavascriptNullResult
import co.dordenia.gc_proto_dev.JavascriptResult
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.PendingHandler
import co.dordenia.gc_proto_dev.PendingRequests
import co.dordenia.gc_proto_dev.SeesawWebview
import co.dordenia.gc_proto_dev.utils.AssetType

import com.google.android.gms.internal.mlkit_vision_barcode.AssetFiles
import com.google.common.base.Enums
import com.google.common.reflect.x_2
import com.squareup.okhttp.CacheControl
import com.squareup.okhttp.Headers
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.Request

import fi.iki.elonen.NanoHTTPD.Method

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.tasks.asTask

class FileHandler(webview: SeesawWebview, private val activity: MainActivity) :
    JavascriptHandler(webview) {
    override fun getNamespaceProvider() = ActionGroup(3)

    /**
     * The action string must match an enum constant name exactly; any other name falls back to
     * unknown, which returns null instead of a deferred.
     */
    override fun resolveAction(message: JavascriptMessage): CompletableDeferred<JavascriptResult>? = when (
        Enums.getIfPresent(FileJavascriptAction::class.java, message.action)
            .or(FileJavascriptAction.unknown)
    ) {
        FileJavascriptAction.openChooser ->
            CompletableDeferred<JavascriptResult>().also { deferred ->
                (message.parameters as Map<String, Any>).let {
                    val options = FilePickerOptions(it)
                    // The deferred is stored on the activity before the permission check, so the
                    // activity, not this handler, completes it. A second openChooser overwrites
                    // the earlier pending one.
                    activity.pendingFileChooser =
                        PendingHandler(
                            deferred,
                            options,
                        )

                    // From API 33 the single storage permission is split into per-media
                    // permissions, so all three are checked; earlier versions check only
                    // READ_EXTERNAL_STORAGE.
                    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        arrayOf(
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                        )
                    } else {
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    // The picker opens directly only when every permission is already granted; if
                    // even one is missing, the whole set goes to the system dialog.
                    if (permissions.all {
                            ContextCompat.checkSelfPermission(
                                activity,
                                it,
                            ) == PackageManager.PERMISSION_GRANTED
                        }
                    ) {
                        activity.openFilePicker()
                    } else {
                        // Request code 1 tells this request apart from the download's code 6 when
                        // the results reach the activity; the deferred stays pending until then.
                        ActivityCompat.requestPermissions(
                            activity,
                            permissions,
                            1,
                        )
                    }
                }
            }

        FileJavascriptAction.saveImageAsset -> CompletableDeferred<JavascriptResult>().also { deferred ->
            (message.parameters as Map<String, Any>).let {
                val assetUrl = it["asset"] as String
                // The asset value is read by its MIME-style prefix: "image/png" selects image,
                // while "audio/mp3" selects audio and is rejected below.
                val assetType = when {
                    assetUrl.startsWith("image/") -> AssetType.image
                    assetUrl.startsWith("audio/") -> AssetType.audio
                    assetUrl.startsWith("video/") -> AssetType.video
                    assetUrl.startsWith("/pdf") -> AssetType.pdf
                    else -> AssetType.unknown
                }
                // Only images can be saved; any other kind fails with that kind's name in the
                // error.
                if (assetType != AssetType.image) {
                    deferred.completeExceptionally(
                        FileError
                            .unsupportedDataURLMimeType(assetType.toString()),
                    )

                    return@let
                }

                val origin = it["origin"] as String
                val assetOrigin = try {
                    // Turns a snake_case origin into camelCase before the enum lookup: each
                    // underscore plus lowercase letter becomes that letter in uppercase, so
                    // "local_cache" is looked up as "localCache". When no constant matches, the
                    // origin is null and saving still goes ahead.
                    AssetOrigin.valueOf(
                        origin.replace(
                            "_[a-z]".toRegex(),
                        ) { group ->
                            group.value
                                .uppercase()
                                .substring(1)
                        },
                    )
                } catch (_: IllegalArgumentException) {
                    null
                }

                // From here the activity is responsible for completing the deferred.
                activity.onSaveImageAsset(deferred, assetUrl, assetOrigin)
            }
        }

        FileJavascriptAction.share ->
            CompletableDeferred<JavascriptResult>().also { deferred ->
                (message.parameters as Map<String, Any>).let {
                    val context: Context = activity
                    // A missing or non-string type fails as a malformed request; "link" is the
                    // only type handled.
                    val type = it["type"] as? String
                    if (type != null) {
                        when (type) {
                            "link" -> {
                                val url = it["url"] as? String
                                if (url != null) {
                                    val sharingIntent =
                                        Intent(Intent.ACTION_SEND).apply {
                                            setType("text/plain")
                                            putExtra(Intent.EXTRA_TEXT, url)
                                        }

                                    // The chooser is started from the activity with an empty
                                    // title. The deferred completes as soon as the chooser is
                                    // launched, not when the user picks a target.
                                    context.startActivity(
                                        Intent.createChooser(
                                            sharingIntent,
                                            "",
                                        ),
                                    )
                                    deferred.complete(JavascriptNullResult())
                                } else {
                                    deferred.completeExceptionally(
                                        ShareError.malformedRequest(),
                                    )
                                }
                            }

                            else -> {
                                deferred.completeExceptionally(
                                    ShareError.unsupportedType(type),
                                )
                            }
                        }
                    } else {
                        deferred.completeExceptionally(ShareError.malformedRequest())
                    }
                }
            }

        // As with openChooser, the pending download is stored on the activity before the
        // permission check and replaces any earlier one.
        FileJavascriptAction.download -> CompletableDeferred<JavascriptResult>().also { deferred ->
            (message.parameters as Map<String, Any>).let { params ->
                activity.pendingDownload = x_2(deferred, null, params)

                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                    )
                } else {
                    // Below API 33 the download checks for write access, while from API 33 on it
                    // checks the same media permissions as the chooser.
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                if (permissions.all {
                        ContextCompat.checkSelfPermission(
                            activity,
                            it,
                        ) == PackageManager.PERMISSION_GRANTED
                    }
                ) {
                    activity.enqueueAssetDownloads()
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        permissions,
                        6,
                    )
                }
            }
        }

        // Checks run in a fixed order: a missing upload URL, then a missing asset URL, then an
        // asset URL that does not resolve to a local file. Each failure completes the deferred
        // exceptionally and stops.
        FileJavascriptAction.upload -> CompletableDeferred<JavascriptResult>().also {
            (message.parameters as Map<String, Any>).let { parameters ->
                val uploadUrl = parameters["uploadUrl"] as? String
                if (uploadUrl == null) {
                    it.completeExceptionally(FileError.missingUploadURL())
                    return@let
                }
                val assetUrl = parameters["assetUrl"] as? String
                if (assetUrl == null) {
                    it.completeExceptionally(FileError.missingLocalAssetURL())
                    return@let
                }
                // Absent headers default to an empty map, and streamFileToRequest then fails
                // because it needs a Content-Type entry.
                val uploadHeaders = parameters["uploadHeaders"] as? Map<String, String> ?: mapOf()

                val localAssetURL = localFileFromUrl(assetUrl)

                if (localAssetURL == null) {
                    it.completeExceptionally(FileError.invalidAssetRequest())
                    return@let
                }

                // Create the http request with a streamed body.
                val task = streamFileToRequest(
                    uploadUrl,
                    localAssetURL,
                    uploadHeaders,
                    x_2(activity, null, uploadUrl),
                ).asTask()
                // The task passes the inner deferred's success, failure or cancellation on to the
                // deferred returned to the page.
                task.addOnSuccessListener { result -> it.complete(result) }
                task.addOnFailureListener { error -> it.completeExceptionally(error) }
                task.addOnCanceledListener { it.cancel() }
            }
        }

        FileJavascriptAction.cancelUpload -> CompletableDeferred<JavascriptResult>().also { deferred ->
            val uploadUrl = message.parameters?.get("uploadUrl") as? String
            if (uploadUrl != null) {
                // Looks up the call that streamFileToRequest recorded under the same URL. An
                // unknown URL is not an error and still completes with null.
                PendingRequests.pending[uploadUrl]?.let { call ->
                    call.cancel()
                    // Removing the entry keeps a later cancel for this URL from reaching a
                    // finished call.
                    PendingRequests.pending.remove(uploadUrl)
                }
                deferred.complete(JavascriptNullResult())
            } else {
                deferred.completeExceptionally(FileError.missingUploadURL())
            }
        }

        FileJavascriptAction.unknown -> null
    }

    companion object {
        private const val LOCAL_FILE_MARKER = "AndroidLocalFile"

        /**
         * Enqueues a PUT request to [url] that streams the [asset] as its body,
         * with the provided [uploadHeaders], and registers the call so it can be
         * cancelled. The returned deferred is completed by the request callback.
         */
        private fun streamFileToRequest(
            url: String,
            asset: File,
            uploadHeaders: Map<String, String>,
            uploadTarget: x_2,
        ): CompletableDeferred<JavascriptResult> {
            val deferred = CompletableDeferred<JavascriptResult>()
            // Caching is turned off for the upload, and every entry of uploadHeaders is sent,
            // Content-Type included.
            val requestBuilder = Request.Builder()
                .url(url)
                .headers(Headers.of(uploadHeaders))
                .cacheControl(CacheControl.Builder().noCache().build())
            // The body's media type comes only from the Content-Type header. A missing or
            // unparsable value makes MediaType.parse yield null, and the deferred fails before any
            // call is created or registered.
            val mediaType = uploadHeaders["Content-Type"]?.let { MediaType.parse(it) }
            if (mediaType == null) {
                deferred.completeExceptionally(FileError.invalidAssetRequest())
                return deferred
            }
            requestBuilder.method(
                Method.PUT.toString(),
                FileRequestBody(mediaType, asset, uploadTarget),
            )
            // FileCallback receives the URL and the deferred, and completing the deferred is left
            // to it.
            val call = HttpCalls.client.newCall(requestBuilder.build())
            call.enqueue(FileCallback(url, deferred))
            // Calls are keyed by URL, so two uploads to the same URL share one slot, and the later
            // call replaces the earlier one in the map.
            PendingRequests.pending[url] = call

            return deferred
        }

        // The local path is everything after the "AndroidLocalFile" marker in the asset URL; only
        // a file in the app's cache, where the page's assets are kept, is uploaded.
        private fun localFileFromUrl(url: String): File? {
            // For example, ".../AndroidLocalFile/img/a.png" passes "/img/a.png" to
            // AssetFiles.cachedFile. A URL without the marker yields null, which the upload
            // reports as an invalid asset request.
            val index = url.indexOf(LOCAL_FILE_MARKER)
            if (index < 0) return null
            return AssetFiles.cachedFile(url.substring(index + LOCAL_FILE_MARKER.length))
        }
    }
}
