/*
 * Waits three seconds after the engine starts and, if no TUN configuration has been applied yet,
 * passes tryConfigureTun a default config string tagged "fallback_timer". It gives up if the
 * session generation changed, tunConfigured is already set, the service is no longer starting or
 * the process has died. It shares the tunConfigured, currentTunIp and tunDelivered holders with
 * the output reader, which calls tryConfigureTun the same way.
 */
package ru.wellenor.vpn.service

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class CsqttFallbackTunTask(
    private val service: UwUVpnService,
    private val currentGen: Long,
    private val tunConfigured: AtomicBoolean,
    private val proc: Process,
    private val currentTunIp: AtomicReference<String?>,
    private val targetServerName: String,
    private val targetServerIndex: Int,
    private val udsName: String,
    private val tunDelivered: AtomicBoolean,
) : () -> Unit {
    override fun invoke() {
        try { Thread.sleep(3000) } catch (e: Exception) {}
        // No TUN config reported by the engine yet: fall back to the default one
        if (service.sessionGen.get() != currentGen || tunConfigured.get() || !service.isStarting || !proc.isAlive) return
        service.logEvent("CSQTT: Proceeding with default TUN config (10.66.67.2 / 77.88.8.8,1.1.1.1)")
        // The default string has the same TUNCONF:<ip>:<dns list> shape that the output reader
        // builds from engine lines.
        service.tryConfigureTun(
            currentGen, tunConfigured, currentTunIp, targetServerName,
            targetServerIndex, udsName, proc, tunDelivered,
            "TUNCONF:10.66.67.2:77.88.8.8,1.1.1.1", "fallback_timer",
        )
    }
}
