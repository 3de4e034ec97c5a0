/*
 * Sleeps 25 seconds, then aborts the session with stopVpnInternal only if the same session
 * generation is still starting and tunDelivered was never set, so a stale watchdog cannot stop a
 * newer session.
 */
package ru.wellenor.vpn.service

import java.util.concurrent.atomic.AtomicBoolean

internal class CsqttDeliveryWatchdog(
    private val service: UwUVpnService,
    private val currentGen: Long,
    private val tunDelivered: AtomicBoolean,
) : () -> Unit {
    override fun invoke() {
        try { Thread.sleep(25000) } catch (e: Exception) {}
        if (service.sessionGen.get() == currentGen && !tunDelivered.get() && service.isStarting) {
            service.logEvent("ERROR: CSQTT failed to deliver TUN within 25 seconds, aborting session")
            service.stopVpnInternal(currentGen, true)
        }
    }
}
