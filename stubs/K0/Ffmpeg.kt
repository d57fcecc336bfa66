/*
 * Stand-in for the FFmpeg execution API (K0 = the mobile FFmpeg library's session counter, async
 * execute task and execute callback), which no registry serves. It runs no codec: every command
 * ends with return code 1, "FFmpeg is not available", so callers take their failure path.
 */
package K0

import android.os.AsyncTask
import java.util.concurrent.atomic.AtomicLong

/** The callback of one execution: its id and FFmpeg's return code (0 is success). */
interface b_2 {
    fun apply(executionId: Long, returnCode: Int)
}

/** The execution id counter. */
object c_2 {
    @JvmField val a = AtomicLong()
}

/** Runs one FFmpeg command line asynchronously. */
@Suppress("DEPRECATION")
class a_2(private val executionId: Long, private val command: String, private val callback: b_2) : AsyncTask<Void, Void, Int>() {
    override fun doInBackground(vararg params: Void?): Int = 1

    override fun onPostExecute(result: Int) = callback.apply(executionId, result)
}
