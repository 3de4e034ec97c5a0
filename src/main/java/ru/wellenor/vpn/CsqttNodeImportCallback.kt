/*
 * Reports the result of a CSQTT node import to MainActivity. invoke posts a NotificationBanner
 * with the result to the UI thread. onImportResult applies a result to the activity, and does
 * nothing once the activity is finishing or destroyed.
 */
package ru.wellenor.vpn

import android.widget.Toast
import ru.wellenor.vpn.util.StorageUtils

internal class CsqttNodeImportCallback(
    private val activity: MainActivity,
    private val prevSubUrl: String,
) : (Boolean, String?) -> Unit {
    override operator fun invoke(success: Boolean, detail: String?) {
        activity.runOnUiThread(NotificationBanner(activity, success, prevSubUrl, detail, 4))
    }

    companion object {
        @JvmStatic
        fun onImportResult(activity: MainActivity, success: Boolean, prevSubUrl: String, detail: String?) {
            if (activity.isFinishing || activity.isDestroyed) return
            if (success) {
                // Only an https URL, in any letter case, becomes the saved subscription URL. Any
                // other value still counts as a successful import but leaves subUrl and the stored
                // prefs unchanged.
                if (prevSubUrl.startsWith("https://", ignoreCase = true)) {
                    activity.subUrl = prevSubUrl
                    StorageUtils.getSafePrefs(activity).edit().putString("sub_url", prevSubUrl).apply()
                    StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
                }
                activity.hasValidKey = true
                Toast.makeText(activity, "Узел CSQTT успешно импортирован!", Toast.LENGTH_SHORT).show()
                // Only a tunnel that is already running is restarted; an idle one stays off.
                if (activity.vpnActive) activity.startVpn()
            } else {
                activity.showStatus("Ошибка импорта: ${detail ?: "[SYS-01]"}", "⚠", false)
            }
        }
    }
}
