/*
 * Bundles three unrelated callbacks into one function object, where kind decides how invoke treats
 * target and value.
 */
package co.dordenia.gc_proto_dev

import android.content.Intent
import com.google.mlkit.vision.barcode.common.Barcode
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

// kind selects which of the callbacks this handler runs
class ResultHandler(val target: Any, val kind: Int) : (Any?) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(value: Any?) {
    when (kind) {
      // Kind 0 copies every value from the header map into a ktor builder and then adds
      // Cache-Control: no-cache.
      0 -> {
        val builder = value as HeadersBuilder
        val headers = target as LinkedHashMap<String, List<String>>
        headers.forEach { (key, values) ->
          values.forEach { value -> builder.append(key, value) }
        }
        builder.append(HttpHeaders.CacheControl, "no-cache")
      }
      1 -> {
        // Kind 1 passes the exception to MainActivity.failFilePick.
        val t = value as Exception
        val self = target as MainActivity
        self.failFilePick(t)
      }
      else -> {
        // Any other kind puts each barcode with a non-empty raw value into the result as qrData
        // and finishes the activity; -1 equals Activity.RESULT_OK.
        val barcodes = value as List<Barcode>
        val self = target as ScanQRCodeActivity
        barcodes.forEach { result ->
          if (!result.rawValue.isNullOrEmpty()) {
            val resultIntent = Intent()
            resultIntent.putExtra("qrData", result.rawValue)

            self.setResult(-1, resultIntent)
            self.finish()
          }
        }
      }
    }
  }
}
