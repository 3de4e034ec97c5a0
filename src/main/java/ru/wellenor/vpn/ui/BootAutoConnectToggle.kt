/*
 * Flips the stored "boot_auto_connect" flag each time it is invoked, copies essential preferences
 * to device-protected storage, shows a status message and restyles the switch to the new state.
 */
package ru.wellenor.vpn.ui

import android.widget.FrameLayout
import ru.wellenor.vpn.util.StorageUtils

class BootAutoConnectToggle(
    private val screenFactory: ScreenFactory,
    private val autoSwitch: FrameLayout
) : () -> Unit {
    override fun invoke() {
        // The new value is the inverse of the stored one, which defaults to false, so the first
        // tap turns autostart on.
        val enabled = !StorageUtils.getSafePrefs(screenFactory.context).getBoolean("boot_auto_connect", false)
        val c = screenFactory.host.vpnController
        StorageUtils.getSafePrefs(c.activity).edit().putBoolean("boot_auto_connect", enabled).apply()
        StorageUtils.syncEssentialKeysToDeviceProtectedStorage(c.activity)
        c.activity.showStatus(if (enabled) "Автозапуск включён" else "Автозапуск выключен", true)
        UiFactory.setPillStyle(screenFactory.context, autoSwitch, enabled)
    }
}
