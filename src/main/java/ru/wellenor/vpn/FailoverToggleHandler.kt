package ru.wellenor.vpn

import android.content.SharedPreferences
import ru.wellenor.vpn.util.StorageUtils

/**
 * Toggle of the "Автопереключение" card in the special settings dialog: stores
 * auto_failover_enabled and mirrors it for direct boot.
 */
class FailoverToggleHandler(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        prefs.edit().putBoolean("auto_failover_enabled", enabled).apply()
        StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
    }
}
