package co.dordenia.gc_proto_dev.utils

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import metrics.StampedMetric

/**
 * Client metrics.
 * - Buffers metrics in memory (at most 500)
 * - Flushes immediately when the buffer holds 50 or more metrics
 * - Also runs a periodic flush loop while started
 */
object ClientMetrics {
    private val mutex = Mutex()
    private val buffer = ArrayList<StampedMetric>()
    private val flushPending = AtomicBoolean(false)

    /**
     * SupervisorJob keeps one failed record or flush from cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var periodicScope: CoroutineScope? = null

    var logger: (String) -> Unit = { message -> log(message) }
    var errorReporter: (Throwable) -> Unit = { error -> Firebase.crashlytics.recordException(error) }

    /** Access buffer count for tests */
    internal suspend fun bufferSizeForTest(): Int = mutex.withLock { buffer.size }

    /** Record one metric and flush if threshold is reached */
    fun record(stamped: StampedMetric) {
        println("${MetricConfig.TAG} record: ${stamped.metricName}")

        scope.launch {
            val shouldFlush: Boolean = mutex.withLock {
                buffer.add(stamped)
                // Drop the oldest metrics beyond 500
                while (buffer.size > 500) buffer.removeAt(0)
                // The cap drops the oldest entries, so the 501st record removes index 0. Any size
                // of 50 or more asks for a flush.
                buffer.size >= 50
            }
            if (shouldFlush) {
                flush()
            }
        }
    }

    /**
     * This applies the same 500 cap as record but never triggers a flush.
     */
    internal suspend fun recordForTest(stamped: StampedMetric) {
        mutex.withLock {
            buffer.add(stamped)
            while (buffer.size > 500) {
                buffer.removeAt(0)
            }
        }
    }

    /** Reset internal state for tests */
    fun resetForTest() {
        runBlocking {
            mutex.withLock { buffer.clear() }
            flushPending.set(false)
            logger = { message -> log(message) }
            errorReporter = { error -> Firebase.crashlytics.recordException(error) }
        }
    }

    /** Flush all buffered metrics */
    fun flushNow() {
        scope.launch {
            flush()
        }
    }

    /** Periodic flush loop. Returns immediately if already started. */
    fun CoroutineScope.start() {
        // The loop runs in the caller's scope, so stop cancels that whole scope, not just this
        // loop.
        if (periodicScope != null) return

        val scope = this
        periodicScope = scope
        scope.launch {
            while (isActive) {
                delay(5000L)
                flush()
            }
        }
    }

    /** Stop the periodic loop */
    fun stop() {
        periodicScope?.cancel()
        periodicScope = null
    }

    private suspend fun flush() {
        // Only one flush runs at a time. An overlapping call returns without waiting, so later
        // metrics wait for the next trigger.
        if (!flushPending.compareAndSet(false, true)) return

        try {
            val snapshot = mutex.withLock {
                // Returning here still runs the finally block, which clears flushPending.
                if (buffer.isEmpty()) return
                val copy = ArrayList(buffer)
                buffer.clear()
                copy
            }
            logger("flush: ${snapshot.size} metrics")
        } finally {
            flushPending.set(false)
        }
    }
}
