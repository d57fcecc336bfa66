/*
 * Stand-in for the FFmpeg execution API (K0 = the mobile FFmpeg library's session counter, async
 * execute task and execute callback), which no registry serves. It runs the one command the app
 * gives it, "-i <input> -acodec libmp3lame <output>", with jump3r (a Java port of LAME); any other
 * command, or a failed encode, ends with return code 1.
 */
package K0

import android.os.AsyncTask
import de.sciss.jump3r.Main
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
    override fun doInBackground(vararg params: Void?): Int {
        val arguments = command.split(" ")
        if (arguments.size != 5 || arguments[0] != "-i" || arguments[2] != "-acodec" || arguments[3] != "libmp3lame") return 1
        return try {
            Main().run(arrayOf("--quiet", "--noreplaygain", arguments[1], arguments[4]))
        } catch (e: Exception) {
            1
        }
    }

    override fun onPostExecute(result: Int) = callback.apply(executionId, result)
}
