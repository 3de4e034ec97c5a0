/*
 * Shows the VPN state on a Quick Settings tile and toggles the service on a tap. While the tile is
 * listening, a QuickTileReceiver is registered for ACTION_STATE, and it is unregistered in
 * onStopListening, so broadcasts reach it only in that window. A tap sends STOP when the service
 * is running or starting. Otherwise it starts the service in the foreground with the stored
 * config, or opens MainActivity when there is no config or no VPN consent. updateTileState turns a
 * running flag and a server name into a tile state and label, and updateTileUiState writes them to
 * the tile.
 */
package ru.wellenor.vpn.service

import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import ru.wellenor.vpn.MainActivity
import ru.wellenor.vpn.util.StorageUtils

/** The Quick Settings tile: shows the VPN state and starts or stops it on a tap. */
class UwUQuickTileService : TileService() {
    private var receiver: QuickTileReceiver? = null

    override fun onStartListening() {
        super.onStartListening()
        val r = QuickTileReceiver(this)
        val filter = IntentFilter(UwUVpnService.ACTION_STATE)
        // The flag overload exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(r, filter, RECEIVER_NOT_EXPORTED) else registerReceiver(r, filter)
        receiver = r
        // Starting is checked first, so a connect in progress shows as unavailable with
        // "Подключение..." rather than as inactive.
        if (UwUVpnService.isServiceStarting) updateTileUiState(Tile.STATE_UNAVAILABLE, "Подключение...")
        else updateTileState(UwUVpnService.isServiceRunning, StorageUtils.getSafePrefs(this).getString("selected_server_name", null))
    }

    override fun onStopListening() {
        // Clearing the field after unregistering stops a second onStopListening from unregistering
        // the same receiver again, which would throw.
        receiver?.let { unregisterReceiver(it) }
        receiver = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        // A tap during a start also stops the service. The tile turns inactive at once, without
        // waiting for a broadcast.
        if (UwUVpnService.isServiceRunning || UwUVpnService.isServiceStarting) {
            startService(Intent(this, UwUVpnService::class.java).setAction("ru.wellenor.vpn.STOP"))
            updateTileState(false, null)
            return
        }
        val prefs = StorageUtils.getSafePrefs(this)
        val config = prefs.getString("active_config_json", null)
        // prepare returns a non-null Intent while the user has not granted VPN consent. That
        // consent screen needs an activity, so the app is opened instead.
        if (config.isNullOrEmpty() || VpnService.prepare(this) != null) {
            // No server yet, or no VPN consent: the app asks for it.
            val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            @Suppress("DEPRECATION")
            startActivityAndCollapse(open)
            return
        }
        // The extras match what onStartCommand reads. startForegroundService requires the service
        // to call startForeground soon after, and startSession does that.
        startForegroundService(Intent(this, UwUVpnService::class.java).setAction("ru.wellenor.vpn.START")
            .putExtra("extra_config", config)
            .putExtra("extra_server_name", prefs.getString("selected_server_name", ""))
            .putExtra("extra_server_index", prefs.getInt("selected_server_index", 0)))
        updateTileUiState(Tile.STATE_UNAVAILABLE, "Подключение...")
    }

    fun updateTileState(active: Boolean, serverName: String?) {
        // Active with a non-empty name gives ACTIVE and that name as the label. Active with an
        // empty name, or inactive, gives the label "VPN".
        updateTileUiState(if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE, if (active && !serverName.isNullOrEmpty()) serverName else "VPN")
    }

    fun updateTileUiState(state: Int, label: String) {
        // qsTile is null when the tile is not bound, and then nothing changes.
        val tile = qsTile ?: return
        tile.state = state
        tile.label = label
        tile.updateTile()
    }
}
