/*
 * Receives the result of a subscription import and handles it on the UI thread. It does nothing if
 * the activity is finishing or destroyed. On success it stores the candidate URL, persists it,
 * shows the dashboard and restarts the VPN if it is active. On failure it shows an error status.
 */
package ru.wellenor.vpn

import android.widget.Toast
import ru.wellenor.vpn.util.StorageUtils

class SubscriptionImportCallback(
    private val activity: MainActivity,
    private val candidate: String
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        activity.runOnUiThread {
            // Guards against touching views after the activity has gone.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

            if (success) {
                activity.subUrl = candidate
                activity.hasValidKey = true
                
                // The saved value is the candidate that was just assigned to subUrl.
                StorageUtils.getSafePrefs(activity).edit().putString("sub_url", activity.subUrl).apply()
                StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)

                activity.setDashboardVisible(true)
                Toast.makeText(activity, "Подписка успешно импортирована!", Toast.LENGTH_SHORT).show()
                if (activity.vpnActive) activity.startVpn()
            } else {
                // A null message falls back to the "[NET-01]" code.
                activity.showStatus("Ошибка импорта: ${message ?: "[NET-01]"}", "⚠", false)
            }
        }
    }

    /**
     * The helper builds a callback and invokes it right away, so the result still goes through
     * runOnUiThread.
     */
    companion object {
        /** The result on the UI thread, as NotificationBanner kind 2 delivers it. */
        @JvmStatic
        fun handleImportResult(activity: MainActivity, success: Boolean, candidate: String, message: String?) =
            SubscriptionImportCallback(activity, candidate).invoke(success, message)
    }
}
