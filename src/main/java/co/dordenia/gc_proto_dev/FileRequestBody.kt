/*
 * Streams a file into an OkHttp request body in 2048-byte chunks, with contentLength taken from
 * the file's size. For each chunk read, it posts an UploadProgressRunnable to the main looper so
 * the web view can be told of the upload's progress.
 */
package co.dordenia.gc_proto_dev

import android.os.Handler
import android.os.Looper
import com.google.common.reflect.x_2
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.RequestBody
import java.io.File
import kotlin.jvm.internal.Ref
import okio.BufferedSink

class FileRequestBody(val mediaType: MediaType, val file: File, val uploadTarget: x_2): RequestBody() {
    override fun contentLength(): Long {
        return file.length()
    }


    override fun contentType(): MediaType {
        return mediaType;
    }

    override fun writeTo(sink: BufferedSink) {
        val fileLength = contentLength()
        val buffer = ByteArray(2048)
        // Shared with every posted runnable, which reads it when it runs rather than when posted.
        // A report can therefore show more bytes than had been counted at post time.
        val uploaded = Ref.LongRef()

        file.inputStream().use { inputStream ->
            val handler = Handler(Looper.getMainLooper())
            var read: Int
            while ((inputStream.read(buffer).also { read = it }) != -1) {
                handler.post(UploadProgressRunnable(this, uploaded, fileLength))

                uploaded.element += read.toLong()
                sink.write(buffer, 0, read)

            }
        }
    }
}
