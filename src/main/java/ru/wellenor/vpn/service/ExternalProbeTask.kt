/*
 * Runs one DNS probe: it queries endpoint ep for singleProbeDomain over bindNetForProbe with
 * timeout argument 1000 and sets the shared fastExternalAlive flag on a positive result. It always
 * counts down probeLatch, so a waiting caller is released whether the query succeeds, fails or
 * throws.
 */
package ru.wellenor.vpn.service

import android.net.Network
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class ExternalProbeTask(
    private val ep: String,
    private val singleProbeDomain: String,
    private val bindNetForProbe: Network,
    private val fastExternalAlive: AtomicBoolean,
    private val probeLatch: CountDownLatch,
) : () -> Unit {
    override fun invoke() {
        try {
            if (UwUVpnService.queryDnsServer(ep, singleProbeDomain, 1000, bindNetForProbe) > 0) fastExternalAlive.set(true)
        } catch (e: Exception) {
        } finally {
            probeLatch.countDown()
        }
    }
}
