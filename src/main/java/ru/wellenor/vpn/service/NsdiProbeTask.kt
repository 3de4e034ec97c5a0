package ru.wellenor.vpn.service

import android.net.Network
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Probes one Cheburnet NSDI server. The first server that answers wins (server to ms) and releases
 * the latch; when every server has failed the latch is released with no result.
 */
internal class NsdiProbeTask(
    private val server: String,
    private val domain: String,
    private val timeoutMs: Int,
    private val network: Network?,
    private val result: AtomicReference<Pair<String, Int>?>,
    private val latch: CountDownLatch,
    private val remaining: AtomicInteger,
) : () -> Unit {
    override fun invoke() {
        val ms = try { DnsProbe.probeTxtQuery(server, domain, timeoutMs, network) } catch (e: Exception) { -1 }
        if (ms >= 0 && result.compareAndSet(null, Pair(server, ms))) {
            latch.countDown()
        } else if (remaining.decrementAndGet() <= 0) {
            latch.countDown()
        }
    }
}
