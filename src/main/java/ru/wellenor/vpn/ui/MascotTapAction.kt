/*
 * Handles a tap on the mascot by briefly showing an expression, then acting on the VPN. Without a
 * valid key it opens the subscription tab. When nothing is active, connecting or starting, a
 * selected CSQTT server goes through selectServer, and any other server starts after system VPN
 * consent is confirmed. In every other state, including while the service is still starting, the
 * tap stops the VPN.
 */
package ru.wellenor.vpn.ui

import android.net.VpnService
import ru.wellenor.vpn.AndroidServer
import ru.wellenor.vpn.service.UwUVpnService

class MascotTapAction(
    private val view: MascotCube3DView,
    private val screenFactory: ScreenFactory
) : () -> Unit {

    override fun invoke() {
        val expr = if (screenFactory.host.vpnController.isVpnActive()) MoodState.COZY else MoodState.HAPPY
        // Show the expression for 2.2 seconds
        view.expression = expr
        view.expressionUntil = System.currentTimeMillis() + 2200L
        view.onExpressionChanged()
        view.invalidate()
        val c = screenFactory.host.vpnController
        if (!c.activity.hasValidKey) {
            c.activity.forceOpenSubscriptionTab(false)
        } else {
            // Tapping toggles the connection: connect when idle, otherwise stop
            if (!c.isVpnActive() && !c.activity.connecting) {
                if (!UwUVpnService.Companion.isServiceStarting) {
                    val activity = c.activity
                    val server: AndroidServer?
                    synchronized(activity.servers) { server = if (activity.servers.isNotEmpty()) {
                            val size = activity.servers.size
                            val selectedIndex = activity.selectedIndex
                            if (selectedIndex >= 0 && selectedIndex < size) activity.servers[selectedIndex] else null
                        } else {
                            null
                        } }
                    if (server != null && server.isCsqtt) {
                        c.activity.uiHost.selectServer(server, c.activity.selectedIndex)
                        return
                    }
                    val launchingActivity = c.activity
                    // prepare returns an intent only while VPN permission is still missing; in
                    // that case the consent launcher is started and this method returns without
                    // calling startVpn.
                    val intent = VpnService.prepare(launchingActivity)
                    if (intent != null) {
                        launchingActivity.vpnConsentLauncher.launch(intent)
                        return
                    }
                    launchingActivity.startVpn()
                    return
                }
            }
            c.activity.stopVpn()
        }
    }
}
