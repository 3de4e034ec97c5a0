/*
 * Completion handler for a subscription-URL load: it switches to the UI thread and, on success,
 * stores the normalized URL as the active key, persists and mirrors it, and restarts the VPN if it
 * was running, then reports to the wrapped callback.
 */
package ru.wellenor.vpn

import ru.wellenor.vpn.util.StorageUtils

class SubUrlUpdateAction(
    private val activity: MainActivity,
    private val norm: String,
    private val callback: (Boolean, String?) -> Unit
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        activity.runOnUiThread {
            // If the activity is finishing or destroyed, neither branch runs and the callback is
            // never invoked.
            if (!activity.isFinishing && !activity.isDestroyed) {
                if (success) {
                    activity.subUrl = norm
                    activity.hasValidKey = true
                    StorageUtils.getSafePrefs(activity).edit().putString("sub_url", activity.subUrl).apply()
                    // зеркалируем ключ в device-protected хранилище
                    StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
                    MainActivity.showStatus(activity, "Ключ подписки обновлён", true)
                    // A running VPN is started again so the new subscription takes effect.
                    if (activity.vpnActive) activity.startVpn()
                    callback.invoke(true, null)
                } else {
                    // A null error is replaced by a fixed message, so the callback always receives
                    // text on failure.
                    callback.invoke(false, error ?: "Ошибка загрузки [NET-01]")
                }
            }
        }
    }
}
