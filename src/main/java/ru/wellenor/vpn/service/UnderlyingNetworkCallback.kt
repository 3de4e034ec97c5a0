/*
 * Tracks the physical network under the VPN and keeps the service's underlying network in step
 * with it. The three Ref holders are shared with the caller. activeNetwork is the network last
 * given to setUnderlyingNetworks, lastAvailableNetwork is used to detect a switch between
 * networks, and lastHandoverTime throttles tunnel refreshes for both onAvailable and onLost. VPN
 * networks are ignored, and so is any network other than the one getActivePhysicalNetwork reports.
 * A handover, or loss of the active network while a Cheburnet tier or CSQTT is running, queues a
 * CoreRefreshTask on the probe executor.
 */
package ru.wellenor.vpn.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlin.jvm.internal.Ref

internal class UnderlyingNetworkCallback(
    private val service: UwUVpnService,
    private val lastAvailableNetwork: Ref.ObjectRef<Network>,
    private val activeNetwork: Ref.ObjectRef<Network>,
    private val lastHandoverTime: Ref.LongRef,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val connectivityManager = service.connectivityManager ?: return
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return
        // NOT_VPN excludes the service's own tunnel and any other VPN, so only physical networks
        // become underlying networks.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return
        val physicalNet = service.getActivePhysicalNetwork(service.connectivityManager)
        // When getActivePhysicalNetwork reports no network, the new network is accepted anyway.
        if (physicalNet != null && physicalNet != network) return

        // Read before the overwrite below, so the handover check compares against the network from
        // the previous callback.
        val previousNetwork = lastAvailableNetwork.element
        service.logEvent("Physical underlying network available: $network")
        service.setUnderlyingNetworks(arrayOf(network))
        activeNetwork.element = network
        service.activeUnderlyingNetwork = network
        service.lastNetworkSwitchTime = System.currentTimeMillis()
        lastAvailableNetwork.element = network

        service.lastSessionConnectTime = System.currentTimeMillis()
        service.consecutiveProbeFailures = 0

        // Refresh only on a switch between two different networks while an engine is up and the
        // service is running past startup; the first network seen only sets lastAvailableNetwork.
        if (previousNetwork != null && previousNetwork != network &&
            (service.chebActiveTier.isNotEmpty() || service.isCsqttActive) &&
            service.isRunning && !service.isStarting
        ) {
            val now = System.currentTimeMillis()
            // Refresh the tunnel at most once every 3 seconds
            if (now - lastHandoverTime.element > 3000L) {
                lastHandoverTime.element = now
                if (service.chebActiveTier.isNotEmpty()) service.chebForcedTier = ""
                service.logEvent((if (service.isCsqttActive) "CSQTT" else "Cheburnet") + ": physical network handover (" + previousNetwork + " -> " + network + "), refreshing tunnel")
                // CoreRefreshTask gets 1 here and 0 from onLost; if the executor rejects the task,
                // the exception is swallowed.
                try { service.probeExecutor.execute(CoreRefreshTask(service, 1)) } catch (e: Exception) {}
            }
        }
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return
        // Only validated networks are applied here, and unlike onAvailable this path neither logs
        // nor triggers a refresh.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            val physicalNet = service.getActivePhysicalNetwork(service.connectivityManager)
            if (physicalNet != null && physicalNet != network) return
            service.setUnderlyingNetworks(arrayOf(network))
            activeNetwork.element = network
            service.activeUnderlyingNetwork = network
        }
    }

    override fun onLost(network: Network) {
        service.logEvent("Physical underlying network lost: $network")
        // Losing any network other than the active one is only logged.
        if (network == activeNetwork.element) {
            val fallbackNet = service.getActivePhysicalNetwork(service.connectivityManager)
            if (fallbackNet != null && fallbackNet != network) {
                activeNetwork.element = fallbackNet
                service.activeUnderlyingNetwork = fallbackNet
                // Updating lastAvailableNetwork means a later onAvailable for fallbackNet does not
                // count as another handover.
                lastAvailableNetwork.element = fallbackNet
                service.setUnderlyingNetworks(arrayOf(fallbackNet))
                
                if ((service.chebActiveTier.isNotEmpty() || service.isCsqttActive) && service.isRunning && !service.isStarting) {
                    val now = System.currentTimeMillis()
                    if (now - lastHandoverTime.element > 3000L) {
                        lastHandoverTime.element = now
                        if (service.chebActiveTier.isNotEmpty()) service.chebForcedTier = ""
                        service.logEvent((if (service.isCsqttActive) "CSQTT" else "Cheburnet") + ": primary network lost (" + network + " -> " + fallbackNet + "), refreshing tunnel")
                        try { service.probeExecutor.execute(CoreRefreshTask(service, 0)) } catch (e: Exception) {}
                    }
                }
            } else {
                // With no fallback, setUnderlyingNetworks(null) leaves the choice of underlying
                // network to the system.
                activeNetwork.element = null
                service.activeUnderlyingNetwork = null
                service.setUnderlyingNetworks(null)
            }
            // Applies in both branches, so the switch time and the probe-failure counter reset
            // whenever the active network is lost.
            service.lastNetworkSwitchTime = System.currentTimeMillis()
            service.consecutiveProbeFailures = 0
        }
    }
}
