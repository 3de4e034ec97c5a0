/*
 * Upload body for a speed test. It streams totalBytes from an unfilled 8 KB buffer and measures
 * throughput while writing. Progress is passed to SpeedTestTask.runIfCurrent as an
 * UploadProgressReporter that carries the earlier ping, download and jitter results. Writing stops
 * early when the activity's test generation changes or its running flag is cleared.
 */
package ru.wellenor.vpn

import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ThroughputRequestBody(private val totalBytes: Long, private val startNanosRef: Ref.LongRef, private val activity: MainActivity, private val generation: Int, private val onProgress: (String, Double, Int?, Double?, Double?, Int?) -> Unit, private val bestPing: Int?, private val finalDownMbps: Double?, private val jitterMs: Int?) : RequestBody() {
    override fun contentLength(): Long {
        return totalBytes
    }

    override fun contentType(): MediaType? {
        // No content type is declared for this body.
        return null
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(8192)
        var written = 0L
        val startedAt = System.nanoTime()
        // Only the first writeTo sets the shared start time; the local startedAt is still used for
        // this call's rate.
        if (startNanosRef.element == 0L) {
            startNanosRef.element = startedAt
        }
        var lastProgressAt = startedAt
        while (written < totalBytes) {
            // Stop when a newer test run has started or the flag is cleared
            val currentGeneration = activity.speedTestGeneration.get()
            if (currentGeneration != generation || !activity.speedTestRunning.get()) {
                break
            }

            // Chunks are at most buffer size, e.g. totalBytes 20000 gives 8192, 8192, 3616.
            val chunk = minOf((totalBytes - written), buffer.size.toLong()).toInt()
            sink.write(buffer, 0, chunk)
            written += chunk.toLong()
            // The sink is flushed only when written lands on a 32 KB multiple, i.e. after every
            // fourth full chunk.
            if (written % (32 * 1024).toLong() == 0L) {
                sink.flush()
            }

            val now = System.nanoTime()
            val elapsedNanos = now - startedAt
            // Progress starts after a 150 ms warm-up and is reported at most every 200 ms.
            if (elapsedNanos > 150_000_000L && now - lastProgressAt > 200_000_000L) {
                // For example, 4,000,000 bytes in 2 s gives 32,000,000 bits / 2 / 1e6 = 16 Mbps.
                val currentMbps = (written * 8.0) / (elapsedNanos / 1_000_000_000.0) / 1_000_000.0
                val curUp = currentMbps
                SpeedTestTask.runIfCurrent(activity, generation, UploadProgressReporter(onProgress, curUp, this.bestPing, this.finalDownMbps, this.jitterMs))
                lastProgressAt = now
            }
        }

        // The final flush also pushes any unflushed tail after an early break.
        sink.flush()
    }
}
