/*
 * Hosts the app's web view and serves as the native side of its requests. On creation it fills the
 * shared AppState (startup timings, bundle id, client query, preferences, API host, build mode),
 * inflates the layout and configures the web view. A web request usually parks a
 * CompletableDeferred or a pending holder in one of the activity's fields, then asks for a
 * permission or starts an activity; onRequestPermissionsResult and the registered result launchers
 * pick the work up again, and the deferred is completed with a result or an error. Saved assets
 * are routed by type to an image, audio, video or PDF saver, which reports through
 * saveAssetSuccess or saveAssetFailure. Lifecycle changes and new intents that carry a push
 * payload or universal link are passed to the web content with broadcastMessage.
 */
package co.dordenia.gc_proto_dev

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.content.FileProvider
import com.google.common.reflect.x_2
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme
import androidx.security.crypto.MasterKeys
import androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme
import co.dordenia.gc_proto_dev.analytics.WebServerTypeMetricTag
import co.dordenia.gc_proto_dev.handlers.AuthError
import co.dordenia.gc_proto_dev.handlers.CameraError
import co.dordenia.gc_proto_dev.handlers.FileError
import co.dordenia.gc_proto_dev.handlers.HandlerMarker
import co.dordenia.gc_proto_dev.metrics.StartupTimings
import app.prefs.VideoTranscoder
import co.dordenia.gc_proto_dev.utils.AssetType
import co.dordenia.gc_proto_dev.utils.AudioTranscodeCallback
import co.dordenia.gc_proto_dev.utils.ClientLogger
import co.dordenia.gc_proto_dev.utils.OneOffs
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.android.gms.internal.mlkit_vision_barcode.AssetFiles
import com.google.android.gms.internal.mlkit_vision_barcode.LocalizedTexts
import androidx.viewbinding.ViewBindings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.microsoft.identity.client.exception.MsalException
import java.io.File
import java.util.UUID
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred

class MainActivity : AppCompatActivity(), HandlerMarker {

    /**
     * Push data taken from the intent's INITIAL_PUSH_PAYLOAD extra. It is null when the extra is
     * missing or is not a HashMap. onCreate uses it to build hasPushOrUniversalLink, and
     * onNewIntent clears it after broadcasting.
     */
    var pushPayload: HashMap<String, Any>? = null
    /**
     * Holds the intent data as a string, but only for an ACTION_VIEW intent that has data;
     * readIntentExtras resets it to null before checking.
     */
    var universalLink: String? = null
    /**
     * A web view permission request waiting on the Android dialog. The fallback branch of
     * onRequestPermissionsResult grants or denies it and then clears it.
     */
    var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Its action supplies the picker type, MIME types and the multiple-selection flag. Its
     * deferred is failed on denial, when no picker app can be launched, or through failFilePick,
     * and each of those paths sets the field back to null.
     */
    var pendingFileChooser: PendingHandler? = null
    /**
     * Read by openCamera and by request code 2 in onRequestPermissionsResult.
     */
    var pendingPhotoCapture: x_2? = null
    /**
     * Resolved by saveVideoThumbnail with an AssetDataResponse or failed through
     * failPendingCapture. Both paths set it back to null, so each deferred is completed at most
     * once from here.
     */
    var pendingThumbnailCallback: CompletableDeferred<Any>? = null
    /**
     * The QR scan flow's deferred; request code 5 fails it with cameraPermissionDenied when the
     * permission is refused.
     */
    var pendingCameraPermissionCallback: CompletableDeferred<Any>? = null
    var pendingVideoCallback: CompletableDeferred<Any>? = null
    /**
     * onSaveImageAsset sets it, overwriting any earlier deferred. saveAssetSuccess or
     * saveAssetFailure then completes and clears it.
     */
    var pendingAssetCallback: CompletableDeferred<Any>? = null
    /**
     * Read by enqueueAssetDownloads and by request code 6 in onRequestPermissionsResult.
     */
    var pendingDownload: x_2? = null
    /**
     * Assigned in onCreate only after all three child views are found. onResume, onPause and
     * onNewIntent read it, so they rely on onCreate having got that far.
     */
    lateinit var binding: x_2

    /**
     * The launchers are registered in property initializers, which run while the activity is
     * constructed. The activity result API requires registration before the activity is started.
     * Each launcher passes its own number to ActivityResultHandler.
     */
    val filePickerLauncher = registerForActivityResult(StartActivityForResult(), ActivityResultHandler(this, 1))

    val imageCaptureLauncher = registerForActivityResult(StartActivityForResult(), ActivityResultHandler(this, 2))

    val videoCaptureLauncher = registerForActivityResult(StartActivityForResult(), ActivityResultHandler(this, 3))

    val qrScannerLauncher = registerForActivityResult(StartActivityForResult(), ActivityResultHandler(this, 4))

    val documentLauncher = registerForActivityResult(StartActivityForResult(), ActivityResultHandler(this, 5))

    val launcher = registerForActivityResult(StartActivityForResult(), ActivityResultHandler(this, 0))

    /**
     * Builds the params map from codeArea and errorType. When an exception is present it adds an
     * msalError map, using the exception message or, failing that, its exceptionName as the
     * description.
     */
    fun makeMicrosoftSignInError(
        exception: MsalException?,
        errorType: String,
        message: String?
    ): AuthError.microsoftSignInFailed {
        val params = mutableMapOf<String, Any?>(
            "codeArea" to "MicrosoftAuth",
            "errorType" to errorType
        )
        // Message precedence is the given message, then the exception's message, then the literal
        // fallback. For example, a null message with an exception whose message is "timeout" gives
        // "timeout".
        var errorMessage = message
        if (exception != null) {
            params["msalError"] = hashMapOf(
                "description" to (exception.message ?: exception.exceptionName),
                "code" to exception.errorCode
            )
            if (errorMessage == null) {
                errorMessage = exception.message
            }
        }
        // With no message and no exception message, finalMessage is "Unexpected error.", and that
        // text is both logged and returned.
        val finalMessage = errorMessage ?: "Unexpected error."
        params["message"] = finalMessage
        // A cancelled sign-in is not reported as an error.
        if (errorType != "userCancelled") {
            ClientLogger.log(finalMessage, "error", params)
        }
        return AuthError.microsoftSignInFailed(finalMessage, params)
    }

    /**
     * View.GONE also removes the bar from the layout, not just from sight.
     */
    fun hideProgressBar() {
        (binding.c as ProgressBar).visibility = View.GONE
    }

    // Flow: Init (parse extras) -> Check for Universal Link -> Setup WebView -> Configure WebView
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Fills AppState in a fixed order. Later steps read values set by earlier ones, such as
        // the context, then the bundleId, then the preferences name.
        super.onCreate(savedInstanceState)
        val startupTimings = StartupTimings()
        // The launch mark uses the monotonic clock, so durations measured from it are not affected
        // by wall-clock changes.
        startupTimings.launchMark = TimeSource.Monotonic.markNow()
        startupTimings.webServerType = WebServerTypeMetricTag.UNKNOWN
        AppState.startupTimings = startupTimings
        AppState.isInForeground = true
        // The context is stored before the AppState.appContext() calls below, which read it back.
        AppState.context = applicationContext
        val bundleId = AppState.appContext().getString(2131755057)
        AppState.bundleId = bundleId
        // The query string combines the bundle id, the fixed build and app version values, and the
        // device SDK level.
        AppState.clientQuery = "_bundle=$bundleId&_build=1919454&_os_version=${Build.VERSION.SDK_INT}&_app_version=10.85.0"
        // StartupTask(this, 1) runs on its own thread, so onCreate carries on without waiting for
        // it.
        Thread(StartupTask(this, 1)).start()
        // The preferences name depends on the bundleId, which must already be set.
        val preferencesName = AppState.bundleId + "-shared-preferences"
        // Keys are encrypted with AES256_SIV, which is deterministic so entries can still be
        // looked up by key. Values use AES256_GCM, and the master key is created or loaded by
        // MasterKeys.
        val preferences: SharedPreferences = try {
            EncryptedSharedPreferences.create(
                preferencesName,
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                AppState.appContext(),
                PrefKeyEncryptionScheme.AES256_SIV,
                PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (exception: Exception) {
            // Fall back to plain preferences when encrypted ones can't be created.
            AppState.appContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        }
        AppState.preferences = preferences
        AppState.updateApiHost(AppState.appContext().getString(2131755038))
        val buildModeName = AppState.appContext().getString(R.string.build_mode)
        // Any build_mode string other than exactly "Debug" or "Beta" becomes Release.
        AppState.buildMode = when (buildModeName) {
            "Debug" -> BuildMode.Debug
            "Beta" -> BuildMode.Beta
            else -> BuildMode.Release
        }
        // Create the notification channel here if it doesn't exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on API 26 and above, so older versions skip this
            // step.
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(PlatformCompat.createChannel(
                getString(R.string.defaultNotificationChannelId),
                getString(R.string.defaultNotificationName)
            ))
        }
        // Runs before hasPushOrUniversalLink is computed, because it fills the two fields that
        // value is built from.
        readIntentExtras()
        // Passed to configure; it is true when the launch intent carried either a push payload or
        // a link.
        val hasPushOrUniversalLink = universalLink != null || pushPayload != null
        val rootView = layoutInflater.inflate(2131427357, null, false)
        // Tracks the ID being looked up, so the exception below names the first missing view. If
        // the progress bar is found but the splash view is not, the message names the splash
        // view's resource.
        var missingViewId = 2131231092
        val progressBar = ViewBindings.findChildViewById<View>(rootView, 2131231092) as ProgressBar?
        if (progressBar != null) {
            missingViewId = 2131231129
            val splashScreen = ViewBindings.findChildViewById<View>(rootView, 2131231129) as SplashScreenView?
            if (splashScreen != null) {
                missingViewId = 2131231221
                val webView = ViewBindings.findChildViewById<View>(rootView, 2131231221) as SeesawWebview?
                if (webView != null) {
                    val layout = rootView as FrameLayout
                    binding = x_2(layout, progressBar, splashScreen, webView)
                    setContentView(layout)
                    // Runs only after setContentView and before the web view is configured.
                    OneOffs.run()
                    // A RuntimeException from configure is shown in a dialog, using the exception
                    // message or a localized fallback. The clients below are still set after the
                    // dialog is shown.
                    try {
                        (binding.e as SeesawWebview).configure(this, this, this, this, this, hasPushOrUniversalLink)
                    } catch (exception: RuntimeException) {
                        val dialogBuilder = MaterialAlertDialogBuilder(this)
                        val message = exception.message
                            ?: LocalizedTexts.text(applicationContext, "unknownErrorMessage")
                        dialogBuilder.setMessage(message)
                        dialogBuilder.setPositiveButton(LocalizedTexts.text(applicationContext, "ok"), DialogClickListener())
                        dialogBuilder.create().show()
                    }
                    (binding.e as SeesawWebview).webViewClient = ActivityWebViewClient(this, 1)
                    (binding.e as SeesawWebview).webChromeClient = ActivityWebChromeClient(this, 1)
                    // Returning here skips the exception, which is reached only when one of the
                    // three views is missing.
                    return
                }
            }
        }
        throw NullPointerException(
            "Missing required view with ID: " + rootView.resources.getResourceName(missingViewId)
        )
    }

    /**
     * Marks the app as foreground on every resume, before the readiness check.
     */
    override fun onResume() {
        super.onResume()
        AppState.isInForeground = true
        val webView: ServerBridgeWebView = binding.e as SeesawWebview
        // Once webViewReady is set, resuming only notifies the web content; before that the splash
        // is shown and StartupTask(this, 0) runs after 15000 ms (15 s).
        if (webView.webViewReady) {

            webView.broadcastMessage("applicationWillEnterForeground", "", null)
        } else {
            System.currentTimeMillis()
            (binding.d as SplashScreenView).visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed(StartupTask(this, 0), 15000L)
        }
    }

    /**
     * Unlike onResume, there is no splash or delayed task here; nothing but the flag changes until
     * the web view is ready.
     */
    override fun onPause() {
        super.onPause()
        AppState.isInForeground = false
        val webView: ServerBridgeWebView = binding.e as SeesawWebview
        if (webView.webViewReady) {

            webView.broadcastMessage("applicationWillEnterBackground", "", null)
        }
    }

    // Init Flow
    fun readIntentExtras() {
        // If the extra is absent, pushPayload keeps its current value. The `as?` cast turns a
        // payload of another type into null instead of throwing.
        val pushPayloadExtra = intent?.extras?.getSerializable("INITIAL_PUSH_PAYLOAD")
        if (pushPayloadExtra != null) {
            @Suppress("UNCHECKED_CAST")
            pushPayload = pushPayloadExtra as? HashMap<String, Any>
        }
        // Check if the activity was launched by a universal link
        val intent = intent
        val action = intent.action
        val data = intent.data
        universalLink = null
        // Only a VIEW action that has data counts as a link. Any other launch leaves universalLink
        // null.
        if (Intent.ACTION_VIEW == action && data != null) {
            universalLink = data.toString()
        }
    }

    public override fun onNewIntent(intent: Intent) {
        // setIntent makes getIntent return the new intent, which readIntentExtras reads. Without
        // it, the extras of the original launch would be read again.
        super.onNewIntent(intent)
        setIntent(intent)
        readIntentExtras()
        val push = pushPayload
        // A push payload takes precedence. When both are present, only the push is broadcast, and
        // both are cleared afterwards. Both kinds use the pushNotification event, with a different
        // second argument.
        if (push != null) {
            (binding.e as SeesawWebview).broadcastMessage("pushNotification", "pushNotification", hashMapOf("pushNotification" to push))
        } else {
            val univLink = universalLink
            if (univLink != null) {
                (binding.e as SeesawWebview).broadcastMessage("pushNotification", "universalLink", hashMapOf("universalLink" to univLink))
            }
        }
        // Reset the launch payloads from the new Intent
        pushPayload = null
        universalLink = null
    }

    // End init flow

    // Request codes: 1 file chooser, 2 photo capture, 3 video capture, 5 QR scan, 6 asset download;
    // anything else answers a pending web view permission request.
    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, which Android returns when the request is interrupted,
        // counts as not granted.
        val allGranted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            1 -> {
                // After a grant, the picker opens only for the library or browse types. For any
                // other type the chooser stays pending and is not completed here.
                if (allGranted) {
                    if (pendingFileChooser?.action?.type == "library" ||
                        pendingFileChooser?.action?.type == "browse"
                    ) {
                        openFilePicker()
                    }
                    return
                }
                pendingFileChooser?.deferred?.completeExceptionally(FileError.permissionDenied())
                pendingFileChooser = null
            }
            2 -> {
                if (allGranted) {
                    // On denial, the photo capture deferred is failed with cameraPermissionDenied.
                    openCamera()
                    return
                }
                pendingPhotoCapture?.let {
                    @Suppress("UNCHECKED_CAST")
                    (it.c as CompletableDeferred<Any>).completeExceptionally(CameraError.cameraPermissionDenied())
                }
            }
            3 -> {
                if (allGranted) {
                    // The video capture is launched only if some app can handle
                    // ACTION_VIDEO_CAPTURE. Otherwise the pending capture is failed with
                    // videoProcessingFailed.
                    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    if (intent.resolveActivity(packageManager) != null) {
                        videoCaptureLauncher.launch(intent)
                    } else {
                        failPendingCapture(CameraError.videoProcessingFailed("No activity available for video capture", emptyMap()))
                    }
                    return
                }
                failPendingCapture(CameraError.videoPermissionDenied())
            }
            5 -> {
                if (allGranted) {
                    // Once granted, the in-app ScanQRCodeActivity is launched through
                    // qrScannerLauncher, whose result goes to ActivityResultHandler.
                    qrScannerLauncher.launch(Intent(this, ScanQRCodeActivity::class.java))
                    return
                }
                pendingCameraPermissionCallback?.completeExceptionally(CameraError.cameraPermissionDenied())
            }
            6 -> {
                if (allGranted) {
                    // On grant, the downloads are queued, and enqueueAssetDownloads completes or
                    // fails pendingDownload itself.
                    enqueueAssetDownloads()
                    return
                }
                pendingDownload?.let {
                    @Suppress("UNCHECKED_CAST")
                    (it.c as CompletableDeferred<Any>).completeExceptionally(FileError.permissionDenied())
                }
            }
            else -> {
                val request = pendingPermissionRequest
                if (allGranted) {
                    // Grants every resource the web content asked for, or denies the whole
                    // request. Either way the request is then cleared.
                    request?.grant(request.resources)
                } else {
                    request?.deny()
                }
                pendingPermissionRequest = null
            }
        }
    }

    fun failFilePick(exception: Exception) {
        pendingFileChooser?.deferred?.completeExceptionally(exception)
        pendingFileChooser = null
    }

    /**
     * Completes pendingThumbnailCallback, not pendingVideoCallback, and then clears it.
     */
    fun failPendingCapture(exception: ParameterizedError) {
        pendingThumbnailCallback?.completeExceptionally(exception)
        pendingThumbnailCallback = null
    }

    /**
     * If building the AssetDataResponse throws, the deferred fails with videoProcessingFailed, and
     * the exception message is put under error_message. The field is cleared on both paths.
     */
    fun saveVideoThumbnail(path: String) {
        try {
            val videoData = AssetDataResponse(
                filePath = path,
                assetOrigin = AssetOrigin.videoRecording,
                context = this
            )
            pendingThumbnailCallback?.complete(videoData)
        } catch (exception: Exception) {
            failPendingCapture(
                CameraError.videoProcessingFailed(
                    "Error saving thumbnail to cache",
                    hashMapOf<String, Any>(
                        "error_message" to (exception.message ?: "null")
                    )
                )
            )
        }
        pendingThumbnailCallback = null
    }

    fun saveAssetFailure(exception: Exception) {
        pendingAssetCallback?.completeExceptionally(exception)
        pendingAssetCallback = null
    }

    /**
     * Passed as a function reference to the savers. If building the response throws, the failure
     * path completes the same deferred instead.
     */
    private fun saveAssetSuccess(path: String, originator: AssetOrigin?) {
        try {
            // Without a given origin, derive it from the asset type of the saved file.
            val assetType = AssetFiles.assetType(AssetFiles.mimeTypeOfPath(path))
            // An explicit originator wins. Otherwise the origin is mapped from the asset type of
            // the file's MIME type.
            val assetOrigin = originator ?: AssetTypeMapper.toAssetOrigin(assetType)
            pendingAssetCallback?.complete(
                AssetDataResponse(
                    filePath = path,
                    assetOrigin = assetOrigin,
                    context = this
                )
            )
            pendingAssetCallback = null
        } catch (exception: Exception) {
            saveAssetFailure(exception)
        }
    }

    fun enqueueAssetDownloads() {
        // Entries that are not maps are dropped. If "assets" is missing or is not an ArrayList,
        // assets is null and the deferred fails with itemDownloadFailed.
        val assetsValue = pendingDownload?.let { (it.d as Map<*, *>)["assets"] }
        val assets = (assetsValue as? ArrayList<*>)?.filterIsInstance<Map<*, *>>()

        if (assets != null) {
            for (asset in assets) {
                // Entries with a null or missing fileName or url are skipped without failing the
                // whole request.
                val fileName = asset["fileName"] as String? ?: continue
                val url = asset["url"] as String? ?: continue

                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    // Both Wi-Fi and mobile data may be used, and the system notification stays
                    // visible after the download completes.
                    setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    val directory = Environment.DIRECTORY_DOWNLOADS
                    val currentDate = Calendar.getInstance()

                    // The pattern has no explicit locale, so the date is formatted with the
                    // device's default locale.
                    val dateFormat = SimpleDateFormat("MM-dd-yyyy")

                    // The date goes before the extension when the file name has one.
                    val extension = AssetFiles.extension(fileName)
                    // For "report.pdf" the name becomes "report-MM-dd-yyyy.pdf"; a name without an
                    // extension gets "_MM-dd-yyyy" appended instead.
                    val localFileName = if (extension != null)
                        "${fileName.substringBeforeLast(".", fileName)}-${dateFormat.format(currentDate)}.${extension}"
                        else "${fileName}_${dateFormat.format(currentDate)}"

                    // Files are saved to the shared public Downloads directory under the dated
                    // name.
                    setDestinationInExternalPublicDir(directory, localFileName)
                }

                val downloadManager = AppState.context.getSystemService(
                    Context.DOWNLOAD_SERVICE
                ) as DownloadManager

                //enqueue puts the download request in the queue.
                downloadManager.enqueue(request)
            }
            // The deferred is completed once every request is queued, not when the downloads
            // finish. An empty list still completes with JavascriptNullResult.
            pendingDownload?.let {
                @Suppress("UNCHECKED_CAST")
                (it.c as CompletableDeferred<Any>).complete(JavascriptNullResult())
            }
            pendingDownload = null
            return
        }
        pendingDownload?.let {
            @Suppress("UNCHECKED_CAST")
            (it.c as CompletableDeferred<Any>).completeExceptionally(FileError.itemDownloadFailed())
        }
    }

    /**
     * Dispatches on the asset type read from the URI, so images, audio, video and PDFs all pass
     * through here.
     */
    fun onSaveImageAsset(deferred: CompletableDeferred<Any>, asset: String, originator: AssetOrigin?) {
        val uri: Uri? = Uri.parse(asset)
        if (uri == null) {
            deferred.completeExceptionally(
                FileError.unexpectedError(
                    "Could not parse URI from asset",
                    hashMapOf<String, Any>("asset" to asset)
                )
            )
            return
        }
        // Must be set before dispatch, because every saver reports through saveAssetSuccess or
        // saveAssetFailure, which resolve this field. The audio and video paths may report later,
        // from another callback.
        pendingAssetCallback = deferred
        try {
            when (AssetFiles.assetType(this, uri)) {
                AssetType.image -> saveImageAsset(uri, ::saveAssetSuccess, ::saveAssetFailure, originator)
                AssetType.audio -> saveAudioAsset(uri, ::saveAssetSuccess, ::saveAssetFailure, originator)
                AssetType.video -> saveVideoAsset(uri, ::saveAssetSuccess, ::saveAssetFailure, originator)
                AssetType.pdf -> savePdfAsset(uri, ::saveAssetSuccess, ::saveAssetFailure, originator)
                else -> saveAssetFailure(
                    FileError.unexpectedError(
                        "Unknown asset type received",
                        hashMapOf<String, Any>("uri" to uri.toString())
                    )
                )
            }
        } catch (exception: Exception) {
            saveAssetFailure(
                FileError.unexpectedError(
                    "Uncaught exception processing asset",
                    hashMapOf<String, Any>("error_message" to exception.message.toString())
                )
            )
        }
    }

    fun openFilePicker() {

        // The `return` inside also returns from openFilePicker, so nothing is launched when no
        // chooser is pending.
        val intent = Intent(Intent.ACTION_GET_CONTENT).also() {
            it.type = "*/*"
            val filePickerOptions = pendingFileChooser?.action ?: return
            it.putExtra(Intent.EXTRA_MIME_TYPES, filePickerOptions.mimeTypes)
            it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, filePickerOptions.allowMultiple)
        }

        val intentResult = Intent.createChooser(intent, "")

        try {
            filePickerLauncher.launch(intentResult)
        } catch (exception: Exception) {
            pendingFileChooser?.deferred?.completeExceptionally(FileError.noFileAppFound())

            pendingFileChooser = null
        }
    }

    fun saveImageAsset(
        localUri: Uri,
        callack: (String, AssetOrigin?) -> Unit,
        errorCallback: (Exception) -> Unit,
        originator: AssetOrigin?
    ) {
        val path: String?
        if(AssetFiles.isDeviceFile(localUri)) {
            path = AssetFiles.internalUriPath(localUri.toString())
        } else {
            path = AssetFiles.copyToTemporaryAssets(this, localUri)
        }

        if (path == null) {
            return errorCallback(
                FileError.imageProcessing(
                    "error saving image to device",
                    hashMapOf<String, Any>(
                        "uri" to localUri.toString()
                    )
                )
            )
        }

        // rotateUpright runs on the resolved path before the callback, including on device files
        // used in place.
        AssetFiles.rotateUpright(path)
        callack(path, originator)
    }

    fun saveAudioAsset(
        localUri: Uri,
        callack: (String, AssetOrigin?) -> Unit,
        errorCallback: (Exception) -> Unit,
        originator: AssetOrigin?
    ) {

        // Paths are resolved as in saveImageAsset, and a null path fails with audioProcessing.
        val path = if (
            AssetFiles.isDeviceFile(localUri)
        ) AssetFiles.internalUriPath(localUri.toString()) else AssetFiles.copyToTemporaryAssets(
            this, localUri
        )
        if (
            path == null
        ) return errorCallback(
            FileError.audioProcessing(
                "Could not save audio URI", hashMapOf<String, Any>(
                    "uri" to localUri.toString()
                )
            )
        )

        // wav files are transcoded to mp3 before being handed on
        if (path.endsWith(".wav", false)) {
            val transcodingTelemetry = hashMapOf<String, Any>(
                "source" to "fileChooser"
            )

            val callbackData = x_2(
                callack,
                originator,
                path
            )
            val mp3TempDir = File(
                AppState.context.cacheDir,
                "SeesawTemporaryAssets"
            )
            // Output goes to SeesawTemporaryAssets under the cache directory, or to the cache
            // directory itself if that folder can't be created.
            val saveDir = if (
                mp3TempDir.exists() || mp3TempDir.mkdir()
            ) mp3TempDir else AppState.context.cacheDir
            // A random UUID name keeps repeated transcodes from overwriting each other's output.
            val tempAudioPath = "${UUID.randomUUID()}.mp3"
            val tempOutputPath = saveDir.absolutePath + File.separator + tempAudioPath
            val transcoderStartTime = System.currentTimeMillis()

            // For input "/cache/a.wav" and output "/cache/SeesawTemporaryAssets/<uuid>.mp3" this
            // becomes "-i /cache/a.wav -acodec libmp3lame
            // /cache/SeesawTemporaryAssets/<uuid>.mp3".
            val ffmpegCmd = String.format(
                "-i %s -acodec libmp3lame %s",
                *arrayOf(path, tempOutputPath)
            )

            // Device details and the input size are added to the telemetry map before transcoding
            // starts.
            transcodingTelemetry["device"] = Build.DEVICE
            transcodingTelemetry["brand"] = Build.BRAND
            transcodingTelemetry["manufacturer"] = Build.MANUFACTURER
            transcodingTelemetry["model"] = Build.MODEL
            transcodingTelemetry["android_version"] = Build.VERSION.SDK_INT

            val inputFile = File(path)
            val originalFileSize = inputFile.length()
            transcodingTelemetry["original_file_size_bytes"] = originalFileSize

            try {
                val transcodeCallback = AudioTranscodeCallback(
                    inputFile,
                    transcoderStartTime,
                    tempOutputPath,
                    transcodingTelemetry,
                    originalFileSize,
                    callbackData
                )
                val executionId = K0.c_2.a.incrementAndGet()
                // The task runs on AsyncTask.THREAD_POOL_EXECUTOR, so this method returns before
                // transcoding ends and the result arrives through AudioTranscodeCallback.
                K0.a_2(executionId, ffmpegCmd, transcodeCallback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } catch (e: Exception) {
                // If the task can't be started, the elapsed time is recorded and the telemetry is
                // logged before the fallback callback runs.
                transcodingTelemetry["transcoding_duration"] = System.currentTimeMillis() - transcoderStartTime
                Log.d("androidAudioTranscoding", transcodingTelemetry.toString())
                // Hand on the original file when transcoding can't be started.
                @Suppress("UNCHECKED_CAST")
                (callbackData.c as (String, AssetOrigin?) -> Unit)
                    .invoke(callbackData.d as String, callbackData.e as AssetOrigin?)
            }
        } else {
            callack(path, originator)
        }
    }

    fun saveVideoAsset(
        localUri: Uri,
        callack: (String, AssetOrigin?) -> Unit,
        errorCallback: (Exception) -> Unit,
        originator: AssetOrigin?
    ) {
        //see if this is an internal file and also if we can determine its mime type
        val isInternalFile = AssetFiles.isDeviceFile(localUri)
        val mimeType = if(
            isInternalFile
        ) AssetFiles.internalUriMimeType(localUri.toString()) else AssetFiles.mimeType(
            this, localUri
        )

        // A URI whose MIME type can't be found fails at once with videoProcessing, and the URI is
        // recorded under video_uri.
        if (mimeType == null) return errorCallback(FileError.videoProcessing(
            debug_message = "Couldn't determine mimetype from URI",
            params = hashMapOf<String, Any>("video_uri" to localUri.toString())

        ))

        //mime type is good, let's start processing
        when(mimeType) {
            "video/mp4" -> {
                //mp4 files go through the video transcoder
                val transcodingCallback = VideoTranscodeCallback(
                    callack,
                    originator, mimeType,
                    errorCallback
                )
                val transcoder = VideoTranscoder(
                    this,
                    transcodingCallback
                )
                // The mp4 result is delivered later through VideoTranscodeCallback, which holds
                // both the success and error callbacks.
                transcoder.transcode(localUri)
            }
            else -> {
                //for all other mime types we can just save the file without transcoding
                val path = if(
                    isInternalFile
                ) AssetFiles.internalUriPath(
                    localUri.toString()
                ) else AssetFiles.copy(
                    this, localUri,
                    AssetFiles.newTemporaryPath(mimeType)
                )
                if (path != null) {
                    callack(path, originator)
                } else {
                    val error: ParameterizedError = FileError.videoProcessing(
                        "Couldn't save videoUri to path", hashMapOf<String, Any>(
                            "video_uri" to localUri.toString()
                        )
                    )
                    // Extra parameters are added so the error records the MIME type and shows that
                    // no transcode was tried.
                    error.parameters["mime_type"] = mimeType
                    error.parameters["attempted_transcode"] = false
                    errorCallback(error)
                }
            }
        }
    }

    fun savePdfAsset(
        localUri: Uri,
        callack: (String, AssetOrigin?) -> Unit,
        errorCallback: (Exception) -> Unit,
        originator: AssetOrigin?
    ) {

        // Unlike the other savers, this always copies, even for device files.
        val path = AssetFiles.copyToTemporaryAssets(this, localUri)

        // A copy that yields a null path reports pdfProcessing through the error callback instead
        // of the success one.
        path?.let { filePath ->
            callack(filePath, originator)
        } ?: errorCallback(
            FileError.pdfProcessing(
                "Could not save PDF to cache", hashMapOf<String, Any>(
                    "uri" to localUri.toString()
                )
            )
        )
    }

    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle image capture, nothing is launched and the pending capture is left
        // as it is.
        if (intent.resolveActivity(packageManager) != null) {
            val photoFile = pendingPhotoCapture?.d as File
            // The FileProvider authority comes from a string resource. EXTRA_OUTPUT tells the
            // camera app to write the full image to this content URI.
            val photoUri = FileProvider.getUriForFile(this, getString(2131755096), photoFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            imageCaptureLauncher.launch(intent)
        }
    }

    public companion object {
        const val DEFAULT_INDEX = 0

        /** The MSAL callbacks' form of makeMicrosoftSignInError. */
        fun buildMicrosoftSignInError(context: MainActivity, msalException: MsalException?, errorCode: String, debugMessage: String?) =
            context.makeMicrosoftSignInError(msalException, errorCode, debugMessage)

    }
}
