package co.dordenia.gc_proto_dev

import android.os.Handler
import android.os.Looper
import androidx.camera.lifecycle.c_2
import com.google.android.gms.internal.mlkit_vision_barcode.V6
import com.squareup.okhttp.o_2
import java.io.File
import kotlin.jvm.internal.Ref
import okio.A_2

class FileRequestBody(val mediaType: o_2, val file: File, val uploadTarget: c_2): V6() {
    override fun a(): Long {
        return file.length()
    }


    override fun b(): o_2 {
        return mediaType;
    }

    override fun e(sink: A_2) {
        val fileLength = a()
        val buffer = ByteArray(2048)
        val uploaded = Ref.LongRef()

        file.inputStream().use { inputStream ->
            val handler = Handler(Looper.getMainLooper())
            var read: Int
            while ((inputStream.read(buffer).also { read = it }) != -1) {
                handler.post(UploadProgressRunnable(this, uploaded, fileLength))

                uploaded.element += read.toLong()
                sink.e(buffer, 0, read)
            }
        }
    }
}
