package ru.wellenor.vpn

/**
 * Follow-ups of a connection attempt, posted as MainActivityActionTask codes 16 and 17.
 */
object ConnectStatusHandler {
    /** Starts the VPN again if a start is still pending and the VPN is not up yet. */
    @JvmStatic
    fun retryPending(activity: MainActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (activity.pendingVpnStart && !activity.vpnActive) activity.startVpn()
    }

    /** Tells the user the server list could not be loaded. */
    @JvmStatic
    fun showLoadError(activity: MainActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.showStatus("Не удалось загрузить серверы", "⚠", false)
    }
}
