/*
 * Connects to the server tied to one list row. It saves the CSQTT worker count and transport,
 * marks the server as selected and as the active config, then either switches a running service or
 * starts a new one, and shows the dashboard. workers and transport are Ref holders, so the values
 * used are whatever was last written into them before the click.
 */
package ru.wellenor.vpn.ui

import android.net.VpnService
import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref
import ru.wellenor.vpn.AndroidServer
import ru.wellenor.vpn.service.UwUVpnService
import ru.wellenor.vpn.util.StorageUtils

class ServerConnectClickListener(
    val server: AndroidServer?,
    val owner: SubscriptionScreen,
    val serverIndex: Int,
    val workers: Ref.IntRef,
    val transport: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(view: View) {
        val server = server
        if (server != null) {
            val host = owner.host
            val c = host.vpnController
            val workerCount = workers.element
            val transportMode = transport.element
            // The worker count is clamped to 1..20, so 0 becomes 1 and 25 becomes 20. Any
            // transport other than "tcp" is stored as "udp".
            val workersClamped = workerCount.coerceIn(1, 20)
            val transportName = if (transportMode == "tcp") "tcp" else "udp"
            val activity = c.activity
            StorageUtils.getSafePrefs(activity).edit().putInt("csqtt_workers", workersClamped).putString("csqtt_turn_transport", transportName).apply()
            StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
            val index = serverIndex
            activity.selectedIndex = index
            activity.activeConfig = server.rawConfigJson
            activity.selectServer(server)
            if (!activity.vpnActive) {
                // Even when vpnActive is false, a service that is already running or starting is
                // switched instead of being started a second time.
                if (UwUVpnService.Companion.isServiceRunning || UwUVpnService.Companion.isServiceStarting) {
                    activity.switchServer(server, index)
                } else {
                    val intent = VpnService.prepare(activity)
                    if (intent != null) {
                        activity.vpnConsentLauncher.launch(intent)
                    } else {
                        activity.startVpn()
                    }
                }
            } else {
                activity.switchServer(server, index)
            }
            // The dashboard is shown on every non-null path, including when the consent dialog was
            // launched.
            host.showScreen(NavTab.DASHBOARD, true)
        } else {
            Toast.makeText(owner.context, "Узел белого списка не найден", Toast.LENGTH_SHORT).show()
        }
    }
}
