/*
 * Tracks transcoding of MP4 videos picked in ActivityResultHandler and keeps the progress bar in
 * step. When transcoding succeeds, the new file goes to saveVideoThumbnail, the same step used for
 * non-MP4 videos. A failure fails the pending capture, while a cancellation only hides the bar and
 * drops pendingThumbnailCallback without failing it.
 */
package co.dordenia.gc_proto_dev

import android.widget.ProgressBar

import co.dordenia.gc_proto_dev.handlers.CameraError

import com.google.android.gms.internal.mlkit_vision_barcode.VideoTranscodeEvents

class VideoTranscodeListener(val context: MainActivity) : VideoTranscodeEvents() {

    override fun onCancelled() {
        context.hideProgressBar()
        context.pendingThumbnailCallback = null
    }

    override fun onFailed(cause: String) {
        context.hideProgressBar()
        context.failPendingCapture(CameraError.videoTranscodingFailed(cause))
    }

    override fun onStarted() {
        (context.binding.c as ProgressBar).visibility = android.view.View.VISIBLE
    }

    override fun onDone(videoPath: String) {
        context.hideProgressBar()

        context.saveVideoThumbnail(videoPath)
    }

    override fun onProgress(progress: Int) {
        (context.binding.c as ProgressBar).setProgress(progress, true)
    }
}
