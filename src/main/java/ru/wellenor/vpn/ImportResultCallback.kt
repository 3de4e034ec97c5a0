package ru.wellenor.vpn

import ru.wellenor.vpn.util.StorageUtils

/**
 * Result of importing a server link (vless://, csqtt://) as the key: on success the link becomes
 * the stored subscription; a failure shows a banner with the reason.
 */
class ImportResultCallback(
    private val activity: MainActivity,
    private val candidate: String,
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        // The result is posted to the UI thread, because the activity is touched there.
        activity.runOnUiThread(NotificationBanner(activity, success, candidate, message, 3))
    }

    companion object {
        @JvmStatic
        fun showImportResult(activity: MainActivity, success: Boolean, candidate: String, message: String?) {
            if (activity.isFinishing || activity.isDestroyed) return
            if (success) {
                activity.subUrl = candidate
                activity.hasValidKey = true
                StorageUtils.getSafePrefs(activity).edit().putString("sub_url", candidate).apply()
                StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
                activity.setDashboardVisible(true)
                activity.showStatus("Ключ импортирован", "✓", true)
                // A running VPN is restarted so it uses the imported server.
                if (activity.vpnActive) activity.startVpn()
            } else {
                activity.showStatus("Ошибка импорта: ${message ?: "[NET-01]"}", "⚠", false)
            }
        }
    }
}
