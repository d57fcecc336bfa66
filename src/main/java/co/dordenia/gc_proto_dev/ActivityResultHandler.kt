package co.dordenia.gc_proto_dev

import android.app.Activity
import android.net.Uri

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import co.dordenia.gc_proto_dev.handlers.AuthError
import co.dordenia.gc_proto_dev.handlers.CameraError
import co.dordenia.gc_proto_dev.handlers.FileError
import co.dordenia.gc_proto_dev.handlers.OpenChooserResponse
import co.dordenia.gc_proto_dev.handlers.ScanQRCodeResponse
import co.dordenia.gc_proto_dev.handlers.SingleSignOnResponse
import co.dordenia.gc_proto_dev.utils.AssetType

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.internal.mlkit_vision_barcode.AssetFiles

import java.io.File
import java.io.IOException
import java.util.ArrayList

import kotlinx.coroutines.CompletableDeferred

import app.prefs.VideoTranscoder

/**
 * The result handling is chosen by kind: 0 is single sign-on, 1 is the file chooser, 2 is a camera
 * photo, 3 is video capture, 4 is a QR scan, and any other value is Google sign-in.
 */
class ActivityResultHandler(val context: MainActivity, val kind: Int) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        val context = this.context
        when (this.kind) {
            0 -> {
                val context1 = context
                val result1 = result
                if (result1.resultCode == Activity.RESULT_OK) {
                    try {
                        // A missing accessToken extra makes this cast throw, and the catch below
                        // turns that into a sign-in failure.
                        val token = result1.data?.getStringExtra("accessToken") as String
                        val accessToken = SingleSignOnResponse(token)
                        context1.pendingVideoCallback?.complete(accessToken)
                    } catch (e: Exception) {
                        context1.pendingVideoCallback?.completeExceptionally(AuthError.cleverSignInFailed("Uncaught exception in handleCleverSingleSignOn", hashMapOf("error_message" to (e.message ?: ""))))
                    }
                } else if (result1.resultCode == 2) {
                    // Result code 2 is reported as an unknown sign-in error.
                    context1.pendingVideoCallback?.completeExceptionally(AuthError.cleverSignInFailed("UNKNOWN_ERROR"))
                } else {
                    context1.pendingVideoCallback?.completeExceptionally(AuthError.cleverSignInFailed("Single sign-on cancelled"))
                }
                // The callback is cleared after every result so a later result does not reach this
                // request's callback.
                context1.pendingVideoCallback = null
            }
            1 -> {
                val context1 = context
                val result1 = result
                if(result1.resultCode == Activity.RESULT_OK) {
                    result1.data?.let { pendingFileChooserResult ->
                        val fileUris = ArrayList<Uri>()
                        val clipData = pendingFileChooserResult.clipData
                        // Multi-select results arrive in clipData, while a single pick comes back
                        // only in data. So fall back to data when clipData is absent or empty.
                        if (clipData != null && clipData.itemCount != 0) {
                            for(index in 0 until clipData.itemCount) {
                                val item = clipData.getItemAt(index)
                                fileUris.add(item.uri)
                            }
                        } else {
                            pendingFileChooserResult.data?.let {
                                fileUris.add(it)
                            }
                        }

                        // The largest per-type limit caps the number of picked files
                        val maxItems = context1.pendingFileChooser?.let { pending ->
                            pending.action.maxItemsPerType().values.maxOf { it.toDouble() }
                        } ?: 10.0

                        // Example: per-type limits of 5 images and 2 videos give maxItems 5, so
                        // picking 6 files fails the whole pick. With no pending chooser the limit
                        // is 10.
                        if (fileUris.size > maxItems.toInt()) {
                            context1.failFilePick(FileError.tooManyItems(maxItems.toInt()))
                        } else {
                            // There is one deferred per accepted file. Each is held by the
                            // AssetCallback built for it, which completes it when invoked.
                            val responses = ArrayList<CompletableDeferred<AssetDataResponse>>()
                            fileUris.forEach { fileUri ->
                                try {
                                    // When a URI's MIME type cannot be read, this throws and the
                                    // catch below reports it through failFilePick. The loop then
                                    // moves on to the next file.
                                    val mime = AssetFiles.mimeType(context1, fileUri) ?: throw IOException("Could not get mime type from uri: $fileUri")
                                    val documentPickerFileType = AssetFiles.documentPickerFileType(mime)
                                    context1.pendingFileChooser?.let { pending ->
                                        if (!pending.action.allowedTypes().contains(documentPickerFileType)) {
                                            context1.failFilePick(FileError.invalidDocumentPickerAssets(documentPickerFileType))
                                            // forEach and let are inline, so this return leaves
                                            // onActivityResult entirely. No later file is
                                            // processed and the chooser response below is not
                                            // sent.
                                            return
                                        }
                                    }
                                    val assetType = AssetFiles.assetType(context1, fileUri)
                                    val deferredResponse = CompletableDeferred<AssetDataResponse>()
                                    val resultHandler = ResultHandler(context1, 1)

                                    val assetCallback = AssetCallback(assetType, context1, deferredResponse, 0)

                                    when (assetType) {
                                        AssetType.image -> context1.saveImageAsset(fileUri, assetCallback, resultHandler, null)
                                        AssetType.audio -> context1.saveAudioAsset(fileUri, assetCallback, resultHandler, null)
                                        AssetType.video -> context1.saveVideoAsset(fileUri, assetCallback, resultHandler, null)
                                        AssetType.pdf -> context1.savePdfAsset(fileUri, assetCallback, resultHandler, null)
                                        else -> context1.failFilePick(FileError.unexpectedError("Unknown asset type received", hashMapOf("uri" to fileUri.toString())))
                                    }
                                    responses.add(deferredResponse)
                                } catch (e: Exception) {
                                    context1.failFilePick(e)
                                }
                            }
                            // Completes with the deferreds collected so far; a file that threw
                            // before being added is left out.
                            context1.pendingFileChooser?.deferred?.complete(OpenChooserResponse(responses))
                            context1.pendingFileChooser = null
                        }
                    } ?: run {
                        // A result with no intent data counts as a cancellation, the same as a
                        // non-OK result code.
                        context1.failFilePick(FileError.userCancelled())
                    }
                } else {
                    context1.failFilePick(FileError.userCancelled())
                }
            }
            2 -> {
                val ctxt = context
                val result1 = result
                when (result1.resultCode) {
                    Activity.RESULT_OK -> {
                        val filename = ctxt.pendingPhotoCapture?.let { (it.d as File).absolutePath }
                        // Without a pending capture there is no filename, so the OK result
                        // completes nothing.
                        if (filename != null) {
                            AssetFiles.rotateUpright(filename)
                            val response = AssetDataResponse(filename, AssetOrigin.cameraPhoto, null)
                            ctxt.pendingPhotoCapture?.let {
                                (it.c as CompletableDeferred<AssetDataResponse>).complete(response)
                            }
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        ctxt.pendingPhotoCapture?.let {
                            (it.c as CompletableDeferred<*>).completeExceptionally(CameraError.userCancelled())
                        }
                    }
                    else -> {
                        ctxt.pendingPhotoCapture?.let {
                            (it.c as CompletableDeferred<*>).completeExceptionally(CameraError.unknownPhotoTakingError())
                        }
                    }
                }
                // Cleared whatever the result code, so each capture request is answered at most
                // once.
                ctxt.pendingPhotoCapture = null
            }
            3 -> {
                val ctxt = context
                val result1 = result
                when (result1.resultCode) {
                    Activity.RESULT_OK -> {
                        // An OK result that carries no content URI is treated as a user cancel.
                        if (result1.data?.data != null) {
                            val videoUri = result1.data?.data!!
                            val mimeType =
                                AssetFiles.mimeType(ctxt, videoUri)

                            // MP4 videos go through the transcoder
                            if(mimeType == "video/mp4") {
                                // For MP4 the outcome is handled by VideoTranscodeListener;
                                // nothing below runs on this branch.
                                val transcoderListener = VideoTranscodeListener(ctxt)
                                val transcoder = VideoTranscoder(ctxt, transcoderListener)
                                transcoder.transcode(videoUri)
                            } else {
                                var videoPath: String? = null
                                // A null MIME type skips the copy and falls through to the failure
                                // below, which records "null" as the MIME type.
                                if (mimeType != null) {
                                    lateinit var tempPath: String
                                    try {
                                        tempPath = AssetFiles.newTemporaryPath(mimeType)
                                    } catch (e: Exception) {
                                        ctxt.failPendingCapture(CameraError.videoProcessingFailed("Invalid video MimeType", hashMapOf("mime_type" to mimeType)))
                                        // Leaves onActivityResult without saving a thumbnail,
                                        // since the capture has already been failed.
                                        return
                                    }
                                    videoPath = AssetFiles.copy(ctxt, videoUri, tempPath)
                                }
                                if (videoPath != null) {
                                    ctxt.saveVideoThumbnail(videoPath)
                                } else {
                                    ctxt.failPendingCapture(CameraError.videoProcessingFailed("Did not receive a valid video URI", hashMapOf("uri_path" to videoUri.path.toString(), "mime_type" to (mimeType ?: "null"))))
                                }
                            }
                        } else {
                            ctxt.failPendingCapture(CameraError.userCancelled())
                        }
                    }
                    else -> {
                        ctxt.failPendingCapture(CameraError.userCancelled())
                    }
                }
            }
            4 -> {
                val ctxt = context
                val result1 = result
                when (result1.resultCode) {
                    Activity.RESULT_OK -> {
                        val qrData = result1.data?.getStringExtra("qrData") as String
                        val response = ScanQRCodeResponse(qrData)
                        ctxt.pendingCameraPermissionCallback?.complete(response)
                    }
                    Activity.RESULT_CANCELED -> {
                        ctxt.pendingCameraPermissionCallback?.completeExceptionally(CameraError.userCancelled())
                    }
                    // Custom result codes: 2 is reported as an unknown scan error and 3 as no
                    // camera detected.
                    2 -> {
                        ctxt.pendingCameraPermissionCallback?.completeExceptionally(CameraError.unknownQRCodeError())
                    }
                    3 -> {
                        ctxt.pendingCameraPermissionCallback?.completeExceptionally(CameraError.cameraNotDetected())
                    }
                    else -> {
                        // Any other result code is reported as a user cancel.
                        ctxt.pendingCameraPermissionCallback?.completeExceptionally(CameraError.userCancelled())
                    }
                }
                // Cleared after every outcome so the next scan starts with no callback left over.
                ctxt.pendingCameraPermissionCallback = null
            }
            else -> {
                val context1 = context
                val result1 = result
                val resultCode = result1.resultCode
                val data = result1.data
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val credential = GoogleSignIn.getSignedInAccountFromIntent(data)
                        val account = credential.getResult(com.google.android.gms.common.api.ApiException::class.java) as GoogleSignInAccount?

                        val idToken = account?.idToken

                        // A signed-in account without an id token still fails the callback instead
                        // of completing with null.
                        if (idToken != null) {
                            val accessToken = SingleSignOnResponse(idToken)
                            context1.pendingVideoCallback?.complete(accessToken)
                        } else {
                            context1.pendingVideoCallback?.completeExceptionally(AuthError.googleSignInFailed("No Google id token found"))
                        }

                    } catch (e: Exception) {
                        val exType = "Uncaught exception"
                        val errorInfo = hashMapOf<String, Any>()
                        errorInfo["error_message"] = e.message ?: ""
                        errorInfo["error_type"] = e.javaClass.toString()

                        // For an ApiException, the status code is added to the error info so API
                        // failures can be told apart from other exceptions.
                        if (e is ApiException) {
                            errorInfo["status_code"] = e.statusCode
                            context1.pendingVideoCallback?.completeExceptionally(AuthError.googleSignInFailed("Google API Exception", errorInfo))
                        } else {
                            context1.pendingVideoCallback?.completeExceptionally(AuthError.googleSignInFailed(exType, errorInfo))
                        }
                    }
                } else {
                    context1.pendingVideoCallback?.completeExceptionally(AuthError.googleSignInFailed("Google sign-in cancelled"))
                }
                // The callback is cleared whatever the outcome.
                context1.pendingVideoCallback = null
            }
        }
    }
}
