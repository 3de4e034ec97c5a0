package ru.wellenor.vpn

import android.content.SharedPreferences
import ru.wellenor.vpn.util.StorageUtils

/**
 * Toggle of the "Автозапуск" card in the special settings dialog: stores boot_auto_connect and
 * mirrors it for direct boot, where BootReceiver reads it.
 */
class AutostartToggleListener(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        prefs.edit().putBoolean("boot_auto_connect", enabled).apply()
        StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
    }
}
