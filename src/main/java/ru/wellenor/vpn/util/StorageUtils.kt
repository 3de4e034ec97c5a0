/*
 * Mirrors a fixed list of preference keys between credential-protected and device-protected copies
 * of the "uwu_vpn" preferences, so the values can be read before the user unlocks the device.
 * getSafePrefs picks whichever copy is readable now. The two sync methods copy the listed keys in
 * opposite directions, and both do nothing while the user is locked. Both swallow exceptions.
 */
package ru.wellenor.vpn.util

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager

object StorageUtils {
    /**
     * Only these keys are copied by either sync method. Any other key stays only in the store it
     * was written to.
     */
    private val ESSENTIAL_KEYS = listOf(
        "vpn_was_active", "boot_auto_connect",
        "active_config_json", "selected_server_name", "selected_server_index", "selected_server_address",
        "cached_servers_json", "whitelist_mode", "routing_mode", "prev_routing_mode", "app_routing_mode",
        "app_routing_packages", "custom_direct", "custom_proxy", "custom_block", "anti_vpn_detection", "bypass_lan",
        "block_quic", "dns_provider", "sni_mode", "custom_sni", "sub_url", "auto_failover_enabled", 
        "csqtt_server_config", "cheburnet_server_config", "default_cheburnet_mode", "is_csqtt_active"
    )

    /**
     * Both stores use the same file name, so once synced, callers see the same essential keys
     * whichever store is returned.
     */
    fun getSafePrefs(context: Context): SharedPreferences {
        val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager
        val locked = try {
            // A missing UserManager counts as unlocked, so credential-protected preferences are
            // returned.
            userManager != null && !userManager.isUserUnlocked
        } catch (e: Exception) {
            // If the lock check throws, the code falls back to credential-protected preferences.
            return context.getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE)
        }
        return if (locked) {
            val deviceContext = context.createDeviceProtectedStorageContext()
            deviceContext.getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE)
        } else {
            context.getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE)
        }
    }

    /**
     * With removeMissing true, a key absent from credential storage is also deleted from device
     * storage, so deletions carry over. With false, stale device values remain.
     */
    fun syncEssentialKeysToDeviceProtectedStorage(context: Context, removeMissing: Boolean = true) {
        try {
            val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager
            // Credential-protected preferences can only be read after unlock, so this method does
            // nothing while the user is locked.
            if (userManager == null || userManager.isUserUnlocked) {
                val src = context.getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE)
                val deviceContext = context.createDeviceProtectedStorageContext()
                val dst = deviceContext.getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE)
                val editor = dst.edit()
                // Takes one snapshot of all values to get typed entries. The branches cover each
                // type SharedPreferences stores.
                val all = src.all
                for (key in ESSENTIAL_KEYS) {
                    if (src.contains(key)) {
                        when (val value = all[key]) {
                            is Boolean -> editor.putBoolean(key, value)
                            is Int -> editor.putInt(key, value)
                            is Long -> editor.putLong(key, value)
                            is Float -> editor.putFloat(key, value)
                            is String -> editor.putString(key, value)
                            is Set<*> -> {
                                @Suppress("UNCHECKED_CAST")
                                editor.putStringSet(key, HashSet(value as Set<String>))
                            }
                        }
                    } else if (removeMissing) {
                        if (dst.contains(key)) editor.remove(key)
                    }
                }
                // Every put and remove is written by this one apply. If an exception occurs
                // earlier, nothing is written.
                editor.apply()
            }
        } catch (e: Exception) {}
    }

    /**
     * Restores keys into credential storage after unlock. For example, routing_mode is copied only
     * if credential storage lacks it. vpn_was_active is copied whenever device storage has it,
     * replacing the credential value. Keys are never removed in this direction.
     */
    fun syncFromDeviceProtectedStorageIfUnlocked(context: Context) {
        try {
            val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager
            if (userManager == null || userManager.isUserUnlocked) {
                val deviceContext = context.createDeviceProtectedStorageContext()
                val srcDevice = deviceContext.getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE)
                val dstCE = context.getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE)
                val editor = dstCE.edit()
                val allDevice = srcDevice.all
                // Tracks whether any value was put, so apply is skipped when there is nothing to
                // restore.
                var changed = false
                for (key in ESSENTIAL_KEYS) {
                    // Only keys missing from credential-protected storage are restored,
                    // except vpn_was_active, which is always taken from device storage.
                    val shouldSkip = dstCE.contains(key) && key != "vpn_was_active"
                    if (srcDevice.contains(key) && !shouldSkip) {
                        when (val value = allDevice[key]) {
                            is Boolean -> { editor.putBoolean(key, value); changed = true }
                            is Int -> { editor.putInt(key, value); changed = true }
                            is Long -> { editor.putLong(key, value); changed = true }
                            is Float -> { editor.putFloat(key, value); changed = true }
                            is String -> { editor.putString(key, value); changed = true }
                            is Set<*> -> { 
                                @Suppress("UNCHECKED_CAST")
                                editor.putStringSet(key, HashSet(value as Set<String>))
                                changed = true
                            }
                        }
                    }
                }
                if (changed) editor.apply()
            }
        } catch (e: Exception) {}
    }
}
