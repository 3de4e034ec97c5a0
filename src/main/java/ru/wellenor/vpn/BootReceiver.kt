package ru.wellenor.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.UserManager
import org.json.JSONArray
import ru.wellenor.vpn.service.UwUVpnService
import ru.wellenor.vpn.util.SecurityGuard
import ru.wellenor.vpn.util.StorageUtils
import app.subscription.SubscriptionReminders

/**
 * Restores the VPN connection after a device boot or an app update,
 * using the config and server saved in SharedPreferences.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!SecurityGuard.checkOrDie(context)) return
        if (intent == null) return
        val action = intent.action ?: return

        // Only react to boot and package-replaced broadcasts
        val bootActions = listOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
        )
        // Every other action is ignored, so ordinary broadcasts never trigger a restore.
        if (action !in bootActions) return

        // Skip if VPN is already running
        if (UwUVpnService.isServiceRunning) return

        // Check if we are in Direct Boot mode (user has not unlocked the device)
        val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager
        // Without a UserManager, the device is treated as unlocked.
        val userUnlocked = userManager == null || userManager.isUserUnlocked()

        // Once unlocked, copy the essential keys to device-protected storage
        if (userUnlocked) {
            StorageUtils.syncEssentialKeysToDeviceProtectedStorage(context)
        }

        // Regular prefs are only readable after unlock; otherwise use the safe prefs
        val safePrefs = StorageUtils.getSafePrefs(context)
        val credentialPrefs = if (userUnlocked) {
            // If regular prefs cannot be opened, both handles point at the safe prefs.
            try { context.getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE) } catch (e: Exception) { safePrefs }
        } else {
            safePrefs
        }

        fun getBool(key: String, def: Boolean): Boolean {
            // A key present in regular prefs wins even when it holds false. The safe copy is read
            // only when the key is absent.
            if (userUnlocked && credentialPrefs.contains(key)) {
                return credentialPrefs.getBoolean(key, def)
            }
            return safePrefs.getBoolean(key, def)
        }

        fun getStr(key: String): String? {
            if (userUnlocked) {
                // A null string in regular prefs falls back to the safe copy.
                return credentialPrefs.getString(key, null) ?: safePrefs.getString(key, null)
            }
            return safePrefs.getString(key, null)
        }

        val autoConnect = getBool("boot_auto_connect", false)
        val wasActive = getBool("vpn_was_active", false)
        
        // Fall back to the first cached server's config if active_config_json is missing
        var activeConfig = getStr("active_config_json")
        if (activeConfig.isNullOrEmpty()) {
            // "cached_servers" is read only when "cached_servers_json" is absent.
            val cachedJson = getStr("cached_servers_json") ?: getStr("cached_servers")
            if (!cachedJson.isNullOrEmpty()) {
                try {
                    val arr = JSONArray(cachedJson)
                    if (arr.length() > 0) {
                        // A missing rawConfigJson gives "", which leaves the restore skipped.
                        // Parse errors are ignored for the same effect.
                        activeConfig = arr.getJSONObject(0).optString("rawConfigJson", "")
                    }
                } catch (e: Exception) {
                }
            }
        }

        // Schedule subscription reminders if we have expiry time
        val expireUnix = if (userUnlocked && credentialPrefs.contains("cached_sub_expire_unix")) {
            credentialPrefs.getLong("cached_sub_expire_unix", 0L)
        } else {
            safePrefs.getLong("cached_sub_expire_unix", 0L)
        }
        // 0 means no expiry is known. Reminder failures are swallowed so they never block the
        // restore.
        if (expireUnix > 0L) {
            try {
                SubscriptionReminders.scheduleReminders(context, expireUnix)
            } catch (e: Exception) {
            }
        }

        // Restore if either "Autostart on boot" is ON or VPN was running before reboot
        if ((autoConnect || wasActive) && !activeConfig.isNullOrEmpty()) {
            // prepare returns null only when VPN consent is already granted. Otherwise the restore
            // is skipped without asking.
            if (VpnService.prepare(context) == null) {
                val serviceIntent = Intent(context, UwUVpnService::class.java).apply {
                    setAction("ru.wellenor.vpn.START")
                    putExtra("extra_config", activeConfig)
                    val serverName = getStr("selected_server_name")
                    if (!serverName.isNullOrEmpty()) {
                        putExtra("extra_server_name", serverName)
                    }
                    val idx = if (userUnlocked && credentialPrefs.contains("selected_server_index")) {
                        // An unset index defaults to 0.
                        credentialPrefs.getInt("selected_server_index", 0)
                    } else {
                        safePrefs.getInt("selected_server_index", 0)
                    }
                    putExtra("extra_server_index", idx)
                }
                try {
                    // Start failures are swallowed so the receiver never crashes at boot.
                    androidx.core.content.ContextCompat.startForegroundService(context, serviceIntent)
                } catch (e: Exception) {
                }
            }
        }
    }
}
