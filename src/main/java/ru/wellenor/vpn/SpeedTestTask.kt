/*
 * Measures ping, download and upload speed with blocking OkHttp calls, sending progress and the
 * final result to the UI thread through onProgress and onComplete. runTest derives a client from
 * MainActivity.httpClient, takes three pings, streams one download for up to 7.5 seconds, then
 * POSTs a body that records its own start time. Each stage checks the activity's
 * speedTestGeneration against myGen and speedTestRunning, and each call in flight is kept in
 * activity.pendingCall. If the first ping fails while the VPN is off or isCsqtt is set, the test
 * switches to other URLs and ends after the download.
 */
package ru.wellenor.vpn

import kotlin.jvm.internal.Ref
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.wellenor.vpn.service.UwUVpnService
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

internal class SpeedTestTask(
    private val isCheb: Boolean,
    private val activity: MainActivity,
    private val myGen: Int,
    private val vpnOn: Boolean,
    private val isCsqtt: Boolean,
    private val onProgress: (String, Double, Int?, Double?, Double?, Int?) -> Unit,
    private val onComplete: (Int?, Double?, Double?, Int?, String?) -> Unit
) : () -> Unit {

    override fun invoke() = runTest()

    private fun runTest() {
        // isCheb picks the smaller sizes and the longer timeouts, here 1 MB instead of 5 MB.
        val bytesDown = if (isCheb) 1_000_000 else 5_000_000

        var baseUrl = "https://speed.cloudflare.com/__down?bytes=$bytesDown"
        var pingUrl = "https://speed.cloudflare.com/__down?bytes=0"

        var pingMs: Int? = null
        var pingJitter: Int? = null
        var downloadMbps: Double? = null
        var uploadMbps: Double? = null
        var errStatus: String? = null
        var isFallbackMode = false

        // A dedicated pool of up to 2 idle connections kept for 30 s lets the pings and the
        // download reuse connections.
        val connectionPool = ConnectionPool(2, 30, TimeUnit.SECONDS)
        try {
            val client = buildClient(activity, connectionPool, isCheb, vpnOn, isCsqtt)

            val pings = mutableListOf<Long>()
            for (i in 0 until 3) {
                // Every stage stops once speedTestGeneration no longer equals myGen or speedTestRunning
                // is cleared.
                if (!isCurrent()) return
                val pReq = Request.Builder().url(pingUrl).header("Cache-Control", "no-cache").build()
                val pCall = client.newCall(pReq)
                // pendingCall is replaced for each call and reset to null in the finally block.
                activity.pendingCall.set(pCall)
                val pingStart = System.nanoTime()
                var success = false
                try {
                    pCall.execute().use { pResp ->
                        pResp.body?.string()
                        if (pResp.isSuccessful) {
                            // Elapsed time is rounded down to whole milliseconds and raised to at
                            // least 1 ms.
                            pings.add(((System.nanoTime() - pingStart) / 1_000_000L).coerceAtLeast(1L))
                            success = true
                        }
                    }
                } catch (e: Exception) {
                }

                // Первый пинг не прошёл: переключение на запасной сервер
                if (!success && i == 0) {
                    // The switch happens only on the first iteration, so later pings also use the
                    // new URL; with the VPN on and isCsqtt false, the original URLs stay in use.
                    if (!vpnOn || isCsqtt) {
                        pingUrl = "https://dl.exampleapp.example/dl/version.json"
                        baseUrl = "https://dl.exampleapp.example/dl/ExampleApp-VPN.apk"
                        isFallbackMode = true
                    }
                }
            }

            // The first ping is treated as warm-up when there are at least two, but jitter still
            // uses every ping: for [120, 40, 45], pingMs is 40 and jitter is (120 - 40) / 2 = 40;
            // with fewer than two pings, jitter defaults to 2.
            val settledPings = if (pings.size >= 2) pings.drop(1) else pings
            pingMs = settledPings.minOrNull()?.toInt()
            pingJitter =
                if (pings.size >= 2) ((pings.max() - pings.min()) / 2).toInt().coerceAtLeast(1) else 2

            postToUi(activity, myGen, PingProgressReporter(onProgress, pingMs, pingJitter))

            if (!isCurrent()) return

            val downReq = Request.Builder()
                .url(baseUrl)
                .header("Cache-Control", "no-cache")

            if (isFallbackMode) {
                // The Range header caps the fallback file at bytesDown bytes, for example
                // bytes=0-999999 when bytesDown is 1_000_000.
                downReq.header("Range", "bytes=0-${bytesDown - 1}")
            }
            val downCall = client.newCall(downReq.build())

            activity.pendingCall.set(downCall)
            var downError: Exception? = null
            try {
                downCall.execute().use { resp ->
                    val body = resp.body
                    // A 206 Partial Content reply to the Range request counts as success.
                    val success = resp.isSuccessful || resp.code == 206
                    if (!success || body == null) {
                        errStatus = "HTTP ${resp.code}"
                    } else {
                        val input = body.byteStream()
                        val buf = ByteArray(16_384)
                        var firstByteAt = 0L
                        var total = 0L
                        var lastPush = 0L

                        // The loop also ends on end of stream or when the generation changes.
                        while (isCurrent()) {
                            val read = input.read(buf)
                            if (read <= 0) break
                            val now = System.nanoTime()

                            // Timing starts at the first received byte, so connection and header
                            // latency are not counted.
                            if (firstByteAt == 0L) firstByteAt = now

                            total += read

                            val dt = now - firstByteAt
                            // Live updates begin after 150 ms of data and come no more often than
                            // every 180 ms: 2_000_000 bytes after 0.5 s gives 16_000_000 bits /
                            // 0.5 s = 32 Mbps.
                            if (dt > 150_000_000L && now - lastPush > 180_000_000L) {
                                val liveMbps =
                                    (total * 8.0) / (dt.toDouble() / 1_000_000_000.0) / 1_000_000.0
                                postToUi(
                                    activity,
                                    myGen,
                                    ThroughputProgressReporter(
                                        onProgress,
                                        liveMbps,
                                        pingMs,
                                        pingJitter
                                    )
                                )
                                lastPush = now
                            }

                            // The download is cut off after 7.5 s of transfer, and the bytes read
                            // so far still give the result.
                            if (dt >= 7_500_000_000L) break
                        }
                        if (firstByteAt > 0 && total > 0) {
                            // The final rate divides by at least 50 ms, so a very fast tiny
                            // transfer does not give an inflated or infinite value.
                            downloadMbps = (total * 8.0) /
                                    ((System.nanoTime() - firstByteAt).coerceAtLeast(50_000_000L) / 1_000_000_000.0) / 1_000_000.0
                        }
                    }
                }
            } catch (e: Exception) {
                downError = e
            }

            // An exception overrides any HTTP status message with the timeout or general error
            // label.
            if (downError != null) errStatus = classify(downError)

            postToUi(
                activity,
                myGen,
                UploadStartReporter(onProgress, downloadMbps, pingMs, pingJitter)
            )

            // In fallback mode there is no upload endpoint, so the test ends here; the early
            // return still runs the finally block.
            if (!isCurrent() || isFallbackMode) return

            // 256 KB or 1 MB is uploaded.
            val upBytes = if (isCheb) 256 * 1024L else 1024 * 1024L
            // Момент начала отправки, выставляется телом запроса
            val uploadStart = Ref.LongRef()

            val requestBody = ThroughputRequestBody(
                upBytes,
                uploadStart,
                activity,
                myGen,
                onProgress,
                pingMs,
                downloadMbps,
                pingJitter
            )

            val upReq = Request.Builder()
                .url("https://speed.cloudflare.com/__up")
                .method("POST", requestBody)
                .build()
            val upCall = client.newCall(upReq)
            activity.pendingCall.set(upCall)
            try {
                upCall.execute().use { resp ->
                    if (resp.isSuccessful) {
                        // A value of 0 means the body never recorded a start, so uploadMbps stays
                        // null.
                        val started = uploadStart.element
                        if (started > 0L) {
                            uploadMbps = (upBytes * 8.0) /
                                    ((System.nanoTime() - started).coerceAtLeast(50_000_000L) / 1_000_000_000.0) / 1_000_000.0
                        }
                    }
                }
            } catch (e: Exception) {
            }

        } finally {
            // This runs on every exit, including the early returns.
            activity.pendingCall.set(null)
            // Only the run whose generation is still current clears the running flag and reports a
            // result, so a newer test is not affected; values never reached stay null.
            if (activity.speedTestGeneration.get() == myGen) {
                activity.speedTestRunning.set(false)
                postToUi(
                    activity,
                    myGen,
                    ResultCompletionCallback(
                        onComplete,
                        pingMs,
                        downloadMbps,
                        uploadMbps,
                        pingJitter,
                        errStatus
                    )
                )
            }
        }
    }

    /**
     * A run is current only while its generation matches and the running flag is still set.
     */
    private fun isCurrent(): Boolean =
        activity.speedTestGeneration.get() == myGen && activity.speedTestRunning.get()

    /**
     * Only socket timeouts get their own label; every other exception maps to the general error.
     */
    private fun classify(e: Exception?): String = when (e) {
        is SocketTimeoutException -> "ТАЙМАУТ"
        else -> "ОШИБКА"
    }

    companion object {
        private fun buildClient(
            activity: MainActivity,
            pool: ConnectionPool,
            isCheb: Boolean,
            vpnOn: Boolean,
            isCsqtt: Boolean
        ): OkHttpClient {
            // The derived builder keeps the base client's settings, with the pool and timeouts
            // below overriding them.
            val b = MainActivity.httpClient.newBuilder()
            b.connectionPool(pool)
            b.connectTimeout(if (isCheb) 18 else 8, TimeUnit.SECONDS)
            b.readTimeout(if (isCheb) 25 else 12, TimeUnit.SECONDS)
            b.writeTimeout(if (isCheb) 25L else 12L, TimeUnit.SECONDS)
            if (vpnOn && !(isCsqtt && UwUVpnService.isServiceRunning)) {
                val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 10809))
                b.proxy(proxy)
            }
            return b.build()
        }

        private fun postToUi(activity: MainActivity, gen: Int, block: () -> Unit) {
            // The generation is checked again on the UI thread because a new test may have started
            // after the post.
            activity.runOnUiThread { runIfCurrent(activity, gen, block) }
        }

        fun runIfCurrent(activity: MainActivity, gen: Int, block: () -> Unit) {
            // Blocks are dropped once the activity is finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) {
                if (activity.speedTestGeneration.get() == gen) block()
            }
        }
    }
}
