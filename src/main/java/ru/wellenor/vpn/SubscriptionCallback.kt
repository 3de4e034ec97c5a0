/*
 * Handles the OkHttp result of a subscription download and turns the response body into
 * MainActivity's server list. It tries three body formats in order: a JSON array of configs,
 * Base64-encoded server links, then one JSON config. It stops at the first format that yields
 * servers. Each successful path replaces the shared server list while holding that list's lock,
 * then restores the selection and saves the active config and selection to preferences. It then
 * copies essential keys to device-protected storage and posts a ServerRefreshTask to the UI
 * thread. The optional callback receives true on success, or false with a message, and the syncing
 * flag is cleared on every outcome.
 */
package ru.wellenor.vpn

import android.util.Base64
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import ru.wellenor.vpn.util.RemoteSmartRulesManager
import ru.wellenor.vpn.util.StorageUtils
import tasks.SyncFailureTask

/**
 * notifyResult is passed on to SyncFailureTask and ServerRefreshTask, and subUrl is written to
 * preferences as sub_url only after one of the formats succeeds.
 */
class SubscriptionCallback(
    val activity: MainActivity,
    val callback: ((Boolean, String?) -> Unit)?,
    val notifyResult: Boolean,
    val subUrl: String,
) : Callback {
    /**
     * Runs for transport failures with no HTTP response; the callback is invoked on the delivering
     * thread, while only SyncFailureTask is moved to the UI thread.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.subSyncing = false
        activity.runOnUiThread(SyncFailureTask(activity, notifyResult))
        callback?.invoke(false, "Сбой загрузки [NET-01]")
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the response on every exit, including the early returns below, before the
            // outer finally clears the syncing flag.
            response.use {
                // The sync time is recorded before the status check, so a non-2xx answer still
                // counts as a sync.
                MainActivity.setLastSyncTime(activity, System.currentTimeMillis())
                if (!response.isSuccessful) {
                    callback?.invoke(false, "Ошибка сервера [NET-02]: HTTP ${response.code}")
                    return
                }
                val userInfo =
                    response.header("Subscription-Userinfo")
                        ?: response.header("subscription-userinfo")
                // Subscription info is updated from the header even if the body later fails every
                // format.
                if (userInfo != null) MainActivity.updateSubscriptionInfo(activity, userInfo)
                // The remote rules sync starts whatever the body turns out to contain.
                RemoteSmartRulesManager.syncAsync(activity)

                // The body can be consumed only once, so this single string feeds all three
                // parsing attempts.
                val bodyString = response.body?.string()

                if (bodyString.isNullOrEmpty()) {
                    callback?.invoke(false, "Пустой ответ сервера [NET-03]")
                    return
                }

                // First format: a JSON array of complete client configs
                try {
                    // A body that is not a JSON array throws here and falls through, via the empty
                    // catch, to the Base64 attempt; an empty array also falls through.
                    val jsonArray = JSONArray(bodyString)
                    if (jsonArray.length() > 0) {
                        val fetchedServers = mutableListOf<AndroidServer>()
                        for (i in 0 until jsonArray.length()) {
                            val configObj = jsonArray.getJSONObject(i)
                            val outboundsArr = configObj.optJSONArray("outbounds")
                            if (outboundsArr != null) {
                                for (j in 0 until outboundsArr.length()) {
                                    val out = outboundsArr.optJSONObject(j)
                                    if (out != null &&
                                        out.optString("protocol") ==
                                        "vless"
                                    ) {
                                        val settings = out.optJSONObject("settings")
                                        if (settings != null) {
                                            // VLESS outbounds get an explicit "none" encryption when it is missing
                                            val enc = settings.optString("encryption")
                                            // The text null is treated like a missing value.
                                            // Because settings belongs to configObj, the added
                                            // encryption ends up in the rawConfigJson stored
                                            // below.
                                            if (enc.isEmpty() || settings.optString("encryption") ==
                                                "null"
                                            ) {
                                                settings.put(
                                                    "encryption",
                                                    "none",
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            val remarks = configObj.optString("remarks", "Сервер #${i + 1}")
                            // For example, the remarks "DE | Frankfurt" become "DE   Frankfurt",
                            // since only the ends are trimmed.
                            val name = remarks.replace("|", " ").trim()
                            // These defaults survive when the first outbound has no settings or
                            // gives no address or port.
                            var addr = "main-server.example"
                            var port = 8443

                            // Only the first outbound is read, and a vnext entry overrides it:
                            // settings with address a and port 443 plus vnext[0] with only port
                            // 8443 give a, 8443.
                            val outbounds = configObj.optJSONArray("outbounds")
                            if (outbounds != null && outbounds.length() > 0) {
                                val outbound = outbounds.getJSONObject(0)
                                val settings = outbound.optJSONObject("settings")
                                if (settings != null) {
                                    addr = settings.optString("address", addr)
                                    port = settings.optInt("port", port)
                                    val vnext = settings.optJSONArray("vnext")
                                    if (vnext != null && vnext.length() > 0) {
                                        val vObj = vnext.getJSONObject(0)
                                        addr =
                                            vObj.optString(
                                                "address",
                                                addr,
                                            )
                                        port = vObj.optInt("port", port)
                                    }
                                }
                            }

                            // Keep the last measured ping of the matching known server
                            val existing =
                                MainActivity.getServers(activity).find {
                                    // The first known server whose name contains this non-empty
                                    // name, or that has the same address and port, supplies the
                                    // ping. New servers start at 0.
                                    (name.isNotEmpty() && it.name.contains(name)) ||
                                        (it.address == addr && it.port == port)
                                }
                            val ping = existing?.pingMs ?: 0L

                            // The index is the element's position in the array, and the whole
                            // config object, including the encryption patch, becomes the server's
                            // raw config.
                            fetchedServers.add(
                                AndroidServer(
                                    i,
                                    name,
                                    addr,
                                    port,
                                    configObj.toString(),
                                    ping,
                                ),
                            )
                        }

                        if (fetchedServers.isNotEmpty()) {
                            // Normalization runs before the selection lookup, so the name match
                            // and index refer to the normalized list.
                            VpnServerConfig.normalizeServers(fetchedServers)
                            val prefs = StorageUtils.getSafePrefs(activity)
                            val lastNameStr = prefs.getString("selected_server_name", null)
                            var newIdx = prefs.getInt("selected_server_index", 0)

                            val matchedIdx =
                                if (!lastNameStr.isNullOrEmpty()) {
                                    // The first server whose name contains the saved name wins.
                                    // Otherwise the saved index is kept if in range. With a saved
                                    // index of 5, three servers and no name match, the index
                                    // becomes 0.
                                    fetchedServers.indexOfFirst { it.name.contains(lastNameStr) }
                                } else {
                                    -1
                                }

                            if (matchedIdx >= 0) {
                                newIdx = matchedIdx
                            } else {
                                if (newIdx < 0 || newIdx >= fetchedServers.size) newIdx = 0
                            }

                            val finalServer =
                                synchronized(MainActivity.getServers(activity)) {
                                    MainActivity.getServers(activity).clear()
                                    MainActivity.getServers(activity).addAll(fetchedServers)
                                    MainActivity.setSelectedIndex(activity, newIdx)
                                    MainActivity.getServers(activity)[MainActivity.getSelectedIndex(activity)]
                                }

                            MainActivity.setActiveConfig(activity, finalServer.rawConfigJson)
                            MainActivity.saveServersOf(activity, fetchedServers)
                            MainActivity.markHasValidKey(activity)

                            // The stored index is the server's own index field rather than newIdx.
                            prefs
                                .edit()
                                .putString("sub_url", subUrl)
                                .putString("active_config_json", finalServer.rawConfigJson)
                                .putInt("selected_server_index", finalServer.index)
                                .putString("selected_server_name", finalServer.name)
                                .putString("selected_server_address", finalServer.address)
                                .apply()
                            // Runs after the edits, which apply has already placed in the
                            // in-memory preferences, so the copy includes the new selection.
                            StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)

                            // The last argument is 0 on this path, 1 on the Base64 path and 2 on
                            // the single-config path.
                            activity.runOnUiThread(
                                ServerRefreshTask(activity, finalServer, notifyResult, 0),
                            )
                            callback?.invoke(true, null)
                            return
                        }
                    }
                } catch (e: Exception) {}

                // Second format: a Base64-encoded list of server links
                try {
                    // Standard Base64 is tried first. If it throws, URL-safe decoding without line
                    // wraps is tried, and a second failure is caught below so that the
                    // single-config attempt runs.
                    val decodedBytes =
                        runCatching {
                            Base64.decode(bodyString.trim(), Base64.DEFAULT)
                        }.getOrElse {
                            Base64.decode(bodyString.trim(), Base64.URL_SAFE or Base64.NO_WRAP)
                        }
                    val parsedServers =
                        MainActivity.parseServersOf(activity, String(decodedBytes)).toMutableList()
                    // An empty parse result falls through to the single-config attempt.
                    if (parsedServers.isNotEmpty()) {
                        VpnServerConfig.normalizeServers(parsedServers)
                        val prefs = StorageUtils.getSafePrefs(activity)
                        val lastNameStr = prefs.getString("selected_server_name", null)
                        var newIdx = prefs.getInt("selected_server_index", 0)

                        val matchedIdx =
                            if (!lastNameStr.isNullOrEmpty()) {
                                // Same selection rule as the JSON array path: a name match first,
                                // then the saved index if in range, otherwise 0.
                                parsedServers.indexOfFirst { it.name.contains(lastNameStr) }
                            } else {
                                -1
                            }

                        if (matchedIdx >= 0) {
                            newIdx = matchedIdx
                        } else {
                            if (newIdx < 0 || newIdx >= parsedServers.size) newIdx = 0
                        }

                        val finalServer =
                            synchronized(MainActivity.getServers(activity)) {
                                MainActivity.getServers(activity).clear()
                                MainActivity.getServers(activity).addAll(parsedServers)
                                MainActivity.setSelectedIndex(activity, newIdx)
                                MainActivity.getServers(activity)[MainActivity.getSelectedIndex(activity)]
                            }
                        MainActivity.setActiveConfig(activity, finalServer.rawConfigJson)
                        MainActivity.saveServersOf(activity, parsedServers)
                        MainActivity.markHasValidKey(activity)
                        prefs
                            .edit()
                            .putString("sub_url", subUrl)
                            .putString("active_config_json", finalServer.rawConfigJson)
                            .putInt("selected_server_index", finalServer.index)
                            .putString("selected_server_name", finalServer.name)
                            .putString("selected_server_address", finalServer.address)
                            .apply()
                        StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)

                        activity.runOnUiThread(
                            ServerRefreshTask(activity, finalServer, notifyResult, 1),
                        )
                        callback?.invoke(true, null)
                        return
                    }
                } catch (e: Exception) {}

                // Third format: a single JSON config used as the only server
                try {
                    // A body that is not a JSON object throws here and gets the format error from
                    // the final catch.
                    val obj = JSONObject(bodyString)
                    // The object is accepted if it has any one of these three keys; other objects
                    // get the format message without an exception.
                    if (obj.has("outbounds") || obj.has("_csqtt") || obj.has("_cheburnet")) {
                        // Unlike the other paths, the active config is set before the server list
                        // is replaced.
                        MainActivity.setActiveConfig(activity, bodyString)
                        // The ping is taken from the first known server whose name contains the
                        // fixed fallback name, so re-downloading the same single config keeps its
                        // measurement.
                        val defaultPing =
                            MainActivity
                                .getServers(activity)
                                .find { it.name.contains("Основной сервер") }
                                ?.pingMs ?: 0L
                        val fallbackServer =
                            synchronized(MainActivity.getServers(activity)) {
                                MainActivity.getServers(activity).clear()
                                MainActivity.getServers(activity).add(
                                    AndroidServer(
                                        0,
                                        "Основной сервер",
                                        "main-server.example",
                                        8443,
                                        bodyString,
                                        defaultPing,
                                    ),
                                )

                                // Here normalization runs inside the lock, on the shared list
                                // itself.
                                VpnServerConfig.normalizeServers(
                                    MainActivity.getServers(activity),
                                )

                                MainActivity.setSelectedIndex(activity, 0)
                                MainActivity.getServers(activity)[0]
                            }
                        // The live shared list is saved outside the lock.
                        MainActivity.saveServersOf(activity, MainActivity.getServers(activity))
                        MainActivity.markHasValidKey(activity)
                        StorageUtils
                            .getSafePrefs(activity)
                            .edit()
                            .putString("sub_url", subUrl)
                            .putString("active_config_json", fallbackServer.rawConfigJson)
                            .putInt("selected_server_index", 0)
                            .putString("selected_server_name", fallbackServer.name)
                            .putString("selected_server_address", fallbackServer.address)
                            .apply()
                        StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
                        activity
                            .runOnUiThread(ServerRefreshTask(activity, fallbackServer, notifyResult, 2))
                        callback?.invoke(true, null)
                    } else {
                        callback?.invoke(false, "Некорректный формат конфигурации")
                    }
                } catch (e: Exception) {
                    // Reached when the body is not a JSON object or any later step throws; the
                    // other two attempts have already failed by this point.
                    callback?.invoke(false, "Неверный формат конфигурации")
                }
            }
        } finally {
            // Clears the syncing flag on every exit from onResponse, including the early returns
            // and the success returns.
            MainActivity.clearSubSyncing(activity)
        }
    }
}
