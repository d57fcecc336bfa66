/*
 * Routes the results of activities that MainActivity launches back to whatever is waiting on them.
 * The kind passed at construction picks how a result is read: kind 0 reads a Clever single sign-on
 * token, kind 1 collects files from a document chooser, kind 2 finishes a camera photo, kind 3
 * imports a picked video, kind 4 returns a scanned QR code, and any other kind reads a Google
 * sign-in. Each branch either settles a pending field on MainActivity or starts the work that will
 * settle it later. File picks fan out into one deferred response per file, and an AssetCallback
 * fills each one in when its save call reports back.
 */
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
 * kind is read only in onActivityResult and never changes, so each instance serves exactly one
 * launch type; values above 4 fall through to the Google sign-in branch.
 */
class ActivityResultHandler(val context: MainActivity, val kind: Int) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        when (this.kind) {
            // Clever sign-on: RESULT_OK carries the token in the accessToken extra, result code 2
            // maps to UNKNOWN_ERROR, and every other code counts as a cancel.
            0 -> {
                if (result.resultCode == Activity.RESULT_OK) {
                    try {
                        // If the extra is missing, casting null to String throws, so the catch
                        // below reports it as cleverSignInFailed with the exception message.
                        val token = result.data?.getStringExtra("accessToken") as String
                        val accessToken = SingleSignOnResponse(token)
                        context.pendingVideoCallback?.complete(accessToken)
                    } catch (e: Exception) {
                        context.pendingVideoCallback?.completeExceptionally(AuthError.cleverSignInFailed("Uncaught exception in handleCleverSingleSignOn", hashMapOf("error_message" to (e.message ?: ""))))
                    }
                } else if (result.resultCode == 2) {
                    context.pendingVideoCallback?.completeExceptionally(AuthError.cleverSignInFailed("UNKNOWN_ERROR"))
                } else {
                    context.pendingVideoCallback?.completeExceptionally(AuthError.cleverSignInFailed("Single sign-on cancelled"))
                }
                // Cleared on every path so a late or repeated result finds nothing to complete.
                context.pendingVideoCallback = null
            }
            1 -> {
                if(result.resultCode == Activity.RESULT_OK) {
                    // A null data intent is treated as a user cancel by the run block below.
                    result.data?.let { pendingFileChooserResult ->
                        val fileUris = ArrayList<Uri>()
                        val clipData = pendingFileChooserResult.clipData
                        // Multi-select results arrive in clipData, while a single pick may come
                        // only as the intent's data URI, so an empty or missing clipData falls
                        // back to that URI.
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
                        val maxItems = context.pendingFileChooser?.let { pending ->
                            pending.action.maxItemsPerType().values.maxOf { it.toDouble() }
                        } ?: 10.0

                        // With per-type limits of image 5 and video 2, maxItems is 5.0, so picking
                        // 6 files fails the whole pick; with no pending chooser the limit is 10.
                        if (fileUris.size > maxItems.toInt()) {
                            context.failFilePick(FileError.tooManyItems(maxItems.toInt()))
                        } else {
                            // One deferred is created per accepted file, and the chooser's
                            // response below is completed at once with these unfinished deferreds,
                            // each filled later by its AssetCallback.
                            val responses = ArrayList<CompletableDeferred<AssetDataResponse>>()
                            fileUris.forEach { fileUri ->
                                try {
                                    // A URI whose MIME type cannot be resolved throws here and is
                                    // reported through failFilePick in the catch below.
                                    val mime = AssetFiles.mimeType(context, fileUri) ?: throw IOException("Could not get mime type from uri: $fileUri")
                                    val documentPickerFileType = AssetFiles.documentPickerFileType(mime)
                                    // Without a pending chooser no type check is made and every
                                    // file is accepted.
                                    context.pendingFileChooser?.let { pending ->
                                        if (!pending.action.allowedTypes().contains(documentPickerFileType)) {
                                            context.failFilePick(FileError.invalidDocumentPickerAssets(documentPickerFileType))
                                            // forEach is inline, so this return exits
                                            // onActivityResult itself, skipping the remaining
                                            // files and the chooser completion below.
                                            return
                                        }
                                    }
                                    val assetType = AssetFiles.assetType(context, fileUri)
                                    val deferredResponse = CompletableDeferred<AssetDataResponse>()
                                    val resultHandler = ResultHandler(context, 1)

                                    // Kind 0 makes the callback complete deferredResponse with an
                                    // AssetDataResponse built from the saved path, falling back to
                                    // an origin derived from assetType when the save call passes
                                    // none.
                                    val assetCallback = AssetCallback(assetType, context, deferredResponse, 0)

                                    // The asset type picks which save routine handles the file; an
                                    // unrecognised type fails the pick through failFilePick.
                                    when (assetType) {
                                        AssetType.image -> context.saveImageAsset(fileUri, assetCallback, resultHandler, null)
                                        AssetType.audio -> context.saveAudioAsset(fileUri, assetCallback, resultHandler, null)
                                        AssetType.video -> context.saveVideoAsset(fileUri, assetCallback, resultHandler, null)
                                        AssetType.pdf -> context.savePdfAsset(fileUri, assetCallback, resultHandler, null)
                                        else -> context.failFilePick(FileError.unexpectedError("Unknown asset type received", hashMapOf("uri" to fileUri.toString())))
                                    }
                                    responses.add(deferredResponse)
                                } catch (e: Exception) {
                                    context.failFilePick(e)
                                }
                            }
                            // Hands the caller one pending response per file, then clears the
                            // chooser so a later result cannot reuse it.
                            context.pendingFileChooser?.deferred?.complete(OpenChooserResponse(responses))
                            context.pendingFileChooser = null
                        }
                    } ?: run {
                        // RESULT_OK without any data intent is reported the same way as a
                        // cancelled chooser.
                        context.failFilePick(FileError.userCancelled())
                    }
                } else {
                    context.failFilePick(FileError.userCancelled())
                }
            }
            // Photo capture: only RESULT_OK with a pending capture present produces a response;
            // cancel and other codes become distinct camera errors.
            2 -> {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        val filename = context.pendingPhotoCapture?.let { (it.d as File).absolutePath }
                        if (filename != null) {
                            AssetFiles.rotateUpright(filename)
                            // The origin here is always cameraPhoto, and the third argument is
                            // null, whereas AssetCallback passes MainActivity in that position.
                            val response = AssetDataResponse(filename, AssetOrigin.cameraPhoto, null)
                            context.pendingPhotoCapture?.let {
                                (it.c as CompletableDeferred<AssetDataResponse>).complete(response)
                            }
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        context.pendingPhotoCapture?.let {
                            (it.c as CompletableDeferred<*>).completeExceptionally(CameraError.userCancelled())
                        }
                    }
                    else -> {
                        context.pendingPhotoCapture?.let {
                            (it.c as CompletableDeferred<*>).completeExceptionally(CameraError.unknownPhotoTakingError())
                        }
                    }
                }
                // Cleared after every result code, even when no capture was pending.
                context.pendingPhotoCapture = null
            }
            // Video import: mp4 files are transcoded asynchronously and finish in
            // VideoTranscodeListener, while other types are copied to a temporary path and go
            // straight to saveVideoThumbnail, so both routes end in the same call.
            3 -> {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        if (result.data?.data != null) {
                            // Checked non-null on the line above, so the force unwrap only reads
                            // the same intent again.
                            val videoUri = result.data?.data!!
                            val mimeType =
                                AssetFiles.mimeType(context, videoUri)

                            // MP4 videos go through the transcoder
                            if(mimeType == "video/mp4") {
                                val transcoderListener = VideoTranscodeListener(context)
                                val transcoder = VideoTranscoder(context, transcoderListener)
                                transcoder.transcode(videoUri)
                            } else {
                                // Stays null when the MIME type is unknown or the copy returns
                                // null, and either case leads to videoProcessingFailed below.
                                var videoPath: String? = null
                                if (mimeType != null) {
                                    lateinit var tempPath: String
                                    try {
                                        // If newTemporaryPath rejects the MIME type, the capture
                                        // is failed and the return leaves onActivityResult before
                                        // the lateinit tempPath is ever read.
                                        tempPath = AssetFiles.newTemporaryPath(mimeType)
                                    } catch (e: Exception) {
                                        context.failPendingCapture(CameraError.videoProcessingFailed("Invalid video MimeType", hashMapOf("mime_type" to mimeType)))
                                        return
                                    }
                                    videoPath = AssetFiles.copy(context, videoUri, tempPath)
                                }
                                if (videoPath != null) {
                                    context.saveVideoThumbnail(videoPath)
                                } else {
                                    // The error carries the URI path and the MIME type, written as
                                    // the text null when it could not be resolved.
                                    context.failPendingCapture(CameraError.videoProcessingFailed("Did not receive a valid video URI", hashMapOf("uri_path" to videoUri.path.toString(), "mime_type" to (mimeType ?: "null"))))
                                }
                            }
                        } else {
                            // RESULT_OK without a URI is treated as a cancel.
                            context.failPendingCapture(CameraError.userCancelled())
                        }
                    }
                    else -> {
                        context.failPendingCapture(CameraError.userCancelled())
                    }
                }
            }
            // QR scan: codes 2 and 3 are app-defined results mapped to unknownQRCodeError and
            // cameraNotDetected, and any unlisted code counts as a cancel.
            4 -> {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        val qrData = result.data?.getStringExtra("qrData") as String
                        val response = ScanQRCodeResponse(qrData)
                        context.pendingCameraPermissionCallback?.complete(response)
                    }
                    Activity.RESULT_CANCELED -> {
                        context.pendingCameraPermissionCallback?.completeExceptionally(CameraError.userCancelled())
                    }
                    2 -> {
                        context.pendingCameraPermissionCallback?.completeExceptionally(CameraError.unknownQRCodeError())
                    }
                    3 -> {
                        context.pendingCameraPermissionCallback?.completeExceptionally(CameraError.cameraNotDetected())
                    }
                    else -> {
                        context.pendingCameraPermissionCallback?.completeExceptionally(CameraError.userCancelled())
                    }
                }
                // Cleared after any code so the next scan starts with an empty field.
                context.pendingCameraPermissionCallback = null
            }
            else -> {
                // Google sign-in: a RESULT_OK intent is parsed by GoogleSignIn, and any other code
                // is reported as a cancelled sign-in.
                val resultCode = result.resultCode
                val data = result.data
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val credential = GoogleSignIn.getSignedInAccountFromIntent(data)
                        // getResult throws ApiException when the sign-in task failed, and the
                        // catch turns that into an error carrying the status code.
                        val account = credential.getResult(com.google.android.gms.common.api.ApiException::class.java) as GoogleSignInAccount?

                        val idToken = account?.idToken

                        // A signed-in account can still lack an id token, so a null token gets its
                        // own failure message.
                        if (idToken != null) {
                            val accessToken = SingleSignOnResponse(idToken)
                            context.pendingVideoCallback?.complete(accessToken)
                        } else {
                            context.pendingVideoCallback?.completeExceptionally(AuthError.googleSignInFailed("No Google id token found"))
                        }

                    } catch (e: Exception) {
                        // errorInfo records the message and exception class for every failure, and
                        // status_code is added only for ApiException.
                        val exType = "Uncaught exception"
                        val errorInfo = hashMapOf<String, Any>()
                        errorInfo["error_message"] = e.message ?: ""
                        errorInfo["error_type"] = e.javaClass.toString()

                        if (e is ApiException) {
                            errorInfo["status_code"] = e.statusCode
                            context.pendingVideoCallback?.completeExceptionally(AuthError.googleSignInFailed("Google API Exception", errorInfo))
                        } else {
                            context.pendingVideoCallback?.completeExceptionally(AuthError.googleSignInFailed(exType, errorInfo))
                        }
                    }
                } else {
                    context.pendingVideoCallback?.completeExceptionally(AuthError.googleSignInFailed("Google sign-in cancelled"))
                }
                // Cleared on every path, matching kind 0, which shares the same
                // pendingVideoCallback field.
                context.pendingVideoCallback = null
            }
        }
    }
}
