/*
 * Opens a battery-restriction settings screen for this app, trying two component-named vendor
 * activities in order and then two standard system screens. The first screen that starts without
 * throwing ends the search, and only the vendor path shows the 'no restrictions' hint through
 * activity.showStatus. A warning status is shown only when every attempt has failed.
 */
package ru.wellenor.vpn

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class BatterySettingsAction(
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        val intents = arrayOf(
            Intent().setComponent(
                ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                )
            ).apply {
                // The first intent carries the app's package name and a display label as extras.
                putExtra("package_name", activity.packageName)
                putExtra("package_label", "Example App")
            },
            Intent().setComponent(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.powercenter.PowerSettings"
                )
            )
        )

        // Any exception, such as the component not being installed, is swallowed so the next
        // intent is tried, and the return on success skips all fallbacks.
        for (intent in intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                activity.showStatus(
                    "Выберите 'Нет ограничений' для стабильного VPN", "🔋",
                    true
                )
                return
            } catch (e: Exception) {
            }
        }

        // Fallback на системную страницу оптимизации батареи
        try {
            // The package: URI targets this app, so the request dialog is shown for it alone
            // rather than as a general list.
            val fIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            fIntent.data = Uri.parse("package:${activity.packageName}")
            fIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(fIntent)
        } catch (e: Exception) {
            try {
                // If the per-app request cannot start, the general battery-optimization list is
                // opened without a data URI.
                val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(fallback)
            } catch (e2: Exception) {
                // Reached only when both vendor intents and both system intents have thrown.
                activity.showStatus(
                    "Настройки батареи недоступны", "⚠️",
                    false
                )
            }
        }
    }
}
