/*
 * Runs one camera frame through barcode detection and then settles the completer. When
 * imageAnalysis.X is set, it builds metadata from imageProxy's info and timestamp, the chosen
 * rotation and sensorMatrix, and wraps the color proxy with it. It then turns the underlying image
 * into an InputFrame: a rotated bitmap for JPEG, or the raw planes for YUV. It logs an
 * image-construction event at most once per window, submits the frame to the scanner held by the
 * adapter's BarcodeAnalyzer, and attaches result listeners tied to the ScanQRCodeActivity. The
 * completer is resolved with null as soon as submission ends, not when detection finishes; when
 * the flag is clear it fails with OperationCanceledException instead.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.os.SystemClock

import androidx.core.os.OperationCanceledException

import app.util.TaggedValue

import callbacks.AnalyzerAdapter
import callbacks.BarcodeAnalyzer

import co.dordenia.gc_proto_dev.ResultHandler
import co.dordenia.gc_proto_dev.ScanQRCodeActivity
import co.dordenia.gc_proto_dev.ScanResultHandler

import com.google.android.gms.internal.mlkit_vision_barcode.b8
import com.google.android.gms.internal.mlkit_vision_barcode.r0_2
import com.google.android.gms.internal.mlkit_vision_common.I4_2
import com.google.android.gms.internal.mlkit_vision_common.L4_2
import com.google.android.gms.internal.mlkit_vision_common.N4_2
import com.google.android.gms.internal.mlkit_vision_common.g3_2
import com.google.android.gms.internal.mlkit_vision_common.zzii
import com.google.android.gms.internal.mlkit_vision_common.zzio
import com.google.android.gms.internal.mlkit_vision_common.zziv
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.internal.zzh

import common.Checks
import common.NameLookup
import detection.DetectionCallable
import logging.ImageEventBuilder
import tasks.ListenerExecutor
import tasks.ListenerExecutors
import tasks.PendingTask
import vision.InputFrame

import java.nio.Buffer
import java.util.concurrent.TimeUnit

/**
 * All inputs arrive as public fields at construction; run() keeps no state of its own between
 * calls.
 */
class C_2(
    @JvmField val imageAnalysis: D_2,
    @JvmField val imageProxy: M_2,
    @JvmField val sensorMatrix: Matrix,
    @JvmField val color: M_2,
    @JvmField val cropRect: Rect,
    @JvmField val detectorHolder: AnalyzerAdapter,
    @JvmField val completer: androidx.concurrent.futures.i_2<Any?>
) : Runnable {

    override fun run() {
        if (imageAnalysis.X) {

            val imageInfo = imageProxy.P().a()
            val timestamp = imageProxy.P().b()
            // The rotation is forced to 0 when imageAnalysis.f is true, and is otherwise taken
            // from imageAnalysis.c.
            val rotationDegrees = if (imageAnalysis.f) 0 else imageAnalysis.c
            val metadata = f_2(
                    imageInfo,
                    timestamp,
                    rotationDegrees,
                    sensorMatrix
            )
            // The wrapper takes its pixels from color, while the metadata above was read from
            // imageProxy.
            val fakeImage = V_2(color, null, metadata)

            if (!cropRect.isEmpty()) {
                // The crop rect is clamped to the image bounds but not applied
                val rect = Rect(cropRect)

                // Rect.intersect clamps in place and returns false when there is no overlap; with
                // fakeImage.g = 640 and fakeImage.i = 480, a rect (-10,-10,50,50) becomes
                // (0,0,50,50), while (700,0,800,10) is set empty.
                if (!rect.intersect(0, 0, fakeImage.g, fakeImage.i)) {
                    rect.setEmpty()
                }

                synchronized(fakeImage.e) {
                }
            }

            // These casts assume the delegate is a BarcodeAnalyzer whose activity is a
            // ScanQRCodeActivity and whose scanner is a zzh; any other type throws
            // ClassCastException out of run() before the completer is settled.
            val helperHolder = detectorHolder.delegate
            val holderSafe = helperHolder as BarcodeAnalyzer
            val currHolder = holderSafe.activity as ScanQRCodeActivity
            val detector = holderSafe.scanner as zzh
            val tag = ScanQRCodeActivity.defaultValue

            // When this yields null, no conversion, logging or detection happens, but the
            // completer is still resolved with null below.
            val image = fakeImage.c.X()
            if (image != null) {
                val rotation = fakeImage.f.c()
                val startTime = SystemClock.elapsedRealtime()
                InputFrame.checkRotation(rotation)
                Checks.checkArgument(
                        image.format == 256 || image.format == 35,
                        "Only JPEG and YUV_420_888 are supported now"
                )
                val planes = image.planes
                val limit: Int
                val inputImage: InputFrame
                if (image.format == 256) {
                    // For JPEG the logged byte size is the compressed plane's limit, not the
                    // decoded pixel count.
                    limit = image.planes[0].buffer.limit()
                    Checks.checkArgument(image.format == 256, "Only JPEG is supported now")
                    val jpegPlanes = image.planes
                    if (jpegPlanes == null || jpegPlanes.size != 1) {
                        throw IllegalArgumentException("Unexpected image format, JPEG should have exactly 1 image plane")
                    }
                    val buffer = jpegPlanes[0].buffer
                    (buffer as Buffer).rewind()
                    val remaining = buffer.remaining()
                    val bytes = ByteArray(remaining)
                    buffer.get(bytes)
                    // BitmapFactory.decodeByteArray returns null for data it cannot decode, and
                    // the width read below would then throw.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, remaining)
                    val width = bitmap.width
                    val height = bitmap.height
                    val rotated: Bitmap
                    // For 90 or 270 degrees the rotated bitmap swaps its sides, so a 640x480 JPEG
                    // becomes a 480x640 InputFrame and all later size checks see 480x640.
                    if (rotation == 0) {
                        rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                    } else {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
                    }
                    inputImage = InputFrame(rotated)
                } else {
                    // Each non-null plane is rewound so the InputFrame reads every plane from its
                    // start.
                    for (plane in planes) {
                        if (plane.buffer != null) {
                            (plane.buffer as Buffer).rewind()
                        }
                    }
                    val width = image.width
                    val height = image.height
                    inputImage = InputFrame(image, width, height, rotation)
                    // The logged size is estimated as one and a half times the first plane's
                    // limit; for example, a limit of 307200 gives 460800.
                    limit = image.planes[0].buffer.limit() * 3 / 2
                }
                val format = image.format
                val height = image.height
                val width = image.width
                // The logger is fetched under N4_2's class lock, and N4_2.a is created only on the
                // first call, so later frames reuse the same instance.
                val eventLogger: L4_2 = synchronized(N4_2::class.java) {
                    // Required-property check of the logger options; both flags are always set
                    val setFlags = (1 or 2).toByte()
                    if (setFlags.toInt() != 3) {
                        val builder = StringBuilder()
                        if ((1 and setFlags.toInt()) == 0) {
                            builder.append(" enableFirelog")
                        }
                        if ((setFlags.toInt() and 2) == 0) {
                            builder.append(" firelogEventType")
                        }
                        val s = "Missing required properties:" + builder.toString()
                        throw IllegalStateException(s)
                    }
                    val options = I4_2()
                    synchronized(N4_2::class.java) {
                        if (N4_2.a == null) {
                            N4_2.a = com.google.android.gms.internal.mlkit_common.l_2(2)
                        }
                        N4_2.a.U0(options) as L4_2
                    }
                }
                // The timer started before the rotation check, so the duration covers input
                // conversion and logger lookup together.
                val elapsed = SystemClock.elapsedRealtime() - startTime
                val eventType = zziv.INPUT_IMAGE_CONSTRUCTION
                val now = SystemClock.elapsedRealtime()
                val lastLogTimes = eventLogger.i
                // The event is logged at most once every 30 seconds
                if (lastLogTimes[eventType] == null || now - (lastLogTimes[eventType] as Long) > TimeUnit.SECONDS.toMillis(30L)) {
                    // The timestamp is stored before the event is built; a frame at 40000 ms after
                    // a log at 10000 ms (exactly 30000 elapsed) is skipped, while one at 40001 ms
                    // logs.
                    lastLogTimes[eventType] = now
                    val infoBuilder = ImageEventBuilder(6)
                    // Only formats 256 and 35 pass the check above, so JPEG frames are always
                    // logged as UNKNOWN_FORMAT here.
                    infoBuilder.format = when (format) {
                        -1 -> zzii.BITMAP
                        35 -> zzii.YUV_420_888
                        842094169 -> zzii.YV12
                        16 -> zzii.NV16
                        17 -> zzii.NV21
                        else -> zzii.UNKNOWN_FORMAT
                    }
                    infoBuilder.source = zzio.ANDROID_MEDIA_IMAGE
                    // Masking clears the sign bit so every logged field is non-negative; for
                    // example, -1 becomes 2147483647.
                    infoBuilder.byteSize = limit and 0x7fffffff
                    infoBuilder.height = height and 0x7fffffff
                    infoBuilder.width = width and 0x7fffffff
                    infoBuilder.durationMs = elapsed and 0x7fffffffffffffffL
                    infoBuilder.rotation = 0x7fffffff and rotation
                    val imageEvent = g3_2(infoBuilder)
                    val eventBuilder = com.google.common.reflect.x_2(21)
                    eventBuilder.e = imageEvent
                    val event = androidx.camera.lifecycle.c_2(eventBuilder)
                    val labelTask = eventLogger.e
                    // The label comes from eventLogger.e when that task succeeded, and otherwise
                    // from a lookup keyed by eventLogger.g.
                    val label = if (labelTask.isSuccessful()) labelTask.getResult() as String else NameLookup.INSTANCE.lookup(eventLogger.g)
                    com.google.mlkit.common.sdkinternal.e_2.c().execute(b8(eventLogger, event, eventType, label, 1))
                }
                // Under the detector's lock, a set detector.b flag or a frame under 32 pixels on
                // either side gets an MlKitException task from r0_2.d instead of scheduling
                // DetectionCallable; for example, a 640x20 frame takes the size branch.
                val task: PendingTask = synchronized(detector) {
                    if (detector.b.get()) {
                        r0_2.d(MlKitException("This detector is already closed!", 14))
                    } else if (inputImage.width >= 32 && inputImage.height >= 32) {
                        detector.c.a(
                                detector.e,
                                DetectionCallable(detector, inputImage),
                                detector.d.c as TaggedValue
                        )
                    } else {
                        r0_2.d(MlKitException("InputImage width and height should be at least 32!", 3))
                    }
                }
                // These are the InputFrame's sizes, so for JPEG they are the sizes after rotation,
                // and for YUV the image's raw sizes.
                val frameWidth = inputImage.width
                val frameHeight = inputImage.height
                val resultTask = task.continueWith(com.google.mlkit.common.sdkinternal.b_2(detector, frameWidth, frameHeight))
                val resultHandler = ResultHandler(currHolder, 2)
                val successHandler = ScanResultHandler(resultHandler)
                val executor: ListenerExecutor = ListenerExecutors.DEFAULT
                // Success and failure listeners run on ListenerExecutors.DEFAULT; success goes
                // through a ResultHandler bound to the activity, while failure goes straight to a
                // handler on the activity.
                resultTask.addSuccessListener(executor, successHandler)
                resultTask.addFailureListener(executor, ScanResultHandler(currHolder))
                // The completion listener receives fakeImage, so its handling of the frame happens
                // after detection ends, whether it succeeded or failed.
                resultTask.addCompleteListener(ScanResultHandler(fakeImage))
            }
            // Reached both after submission and when no image was present; detection may still be
            // running at this point.
            completer.a(null)
        } else {
            // Nothing is read from the proxies on this path; the caller's future fails with the
            // cancellation.
            completer.b(
                    OperationCanceledException(
                            "ImageAnalysis is detached"
                    )
            )
        }
    }
}
