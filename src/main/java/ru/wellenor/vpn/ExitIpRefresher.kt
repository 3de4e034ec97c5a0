/*
 * Finds the public address that traffic leaves from while the VPN is up, and shows it with a
 * location on MainActivity. Each run is a callable tied to a generation number and a server index,
 * and it stops whenever MainActivity's ipCheckSeq or selectedIndex has moved on. It checks this at
 * the start, again after the network calls, and once more on the UI thread. Lookups go through a
 * local HTTP proxy and a chain of public IP services; bridge servers instead query straight over
 * the VPN network. Every candidate address must pass isBlockedExitIp, results are cached per
 * server index in prefs, and failures retry through mainHandler before falling back to the cache
 * or the server's own location.
 */
package ru.wellenor.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import ru.wellenor.vpn.service.UwUVpnService

/**
 * generation and targetIndex hold the ipCheckSeq value and server index this run was created for.
 * A stale run changes nothing on screen. activeServer may be null, and then the default timeout,
 * the proxy path and fixed fallback labels are used.
 */
class ExitIpRefresher(
    private val generation: Int,
    private val activity: MainActivity,
    private val targetIndex: Int,
    private val activeServer: AndroidServer?,
    private val prefs: SharedPreferences,
) : () -> Unit {

    companion object {
        @JvmStatic
        fun refetchExitIp(activity: MainActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.fetchExitIp()
            }
        }
    }

    override fun invoke() {
        refreshExitIp()
    }

    /**
     * Blocking, synchronous call that throws on network failure; the caller owns the returned
     * Response and must close it.
     */
    private fun execute(client: OkHttpClient, url: String): Response {
        val request = Request.Builder().url(url).build()
        return client.newCall(request).execute()
    }

    private fun fetchIp(client: OkHttpClient, url: String): String {
        val response = try {
            execute(client, url)
        } catch (e: Exception) {
            return ""
        }

        return try {
            response.use { currentResponse ->
                if (!currentResponse.isSuccessful) return ""
                val body = currentResponse.body?.string().orEmpty().trim()
                if (url.contains("json")) {
                    val ip = JSONObject(body).optString("ip").trim()
                    if (ip.isNotEmpty()) return ip
                }
                if (Regex("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}").matches(body)) body else ""
            }
        } catch (ignored: Exception) {
            ""
        }
    }

    /**
     * Reads the ip= and loc= lines of the trace text. It returns null on failure, on a rejected
     * address, or when loc is RU, and returns the address otherwise.
     */
    private fun cloudflareIp(client: OkHttpClient, realIp: String, nodeIps: Set<String>): String? {
        val response = try {
            execute(client, "https://cloudflare.com/cdn-cgi/trace")
        } catch (e: Exception) {
            return null
        }

        return try {
            response.use { currentResponse ->
                if (!currentResponse.isSuccessful) return null
                val body = currentResponse.body?.string().orEmpty()
                var cfIp = ""
                var cfLoc = ""
                // If a key repeats, the later line overwrites the earlier value.
                body.lines().forEach { line ->
                    when {
                        line.startsWith("ip=") -> cfIp = line.substringAfter("ip=").trim()
                        line.startsWith("loc=") -> cfLoc = line.substringAfter("loc=").trim()
                    }
                }
                if (isBlockedExitIp(realIp, nodeIps, cfIp) || cfLoc.equals("RU", ignoreCase = true)) {
                    null
                } else {
                    cfIp
                }
            }
        } catch (ignored: Exception) {
            null
        }
    }

    // An address is not a usable exit IP if it is empty, the pre-connection IP, a node IP or loopback
    private fun isBlockedExitIp(realIp: String, nodeIps: Set<String>, candidate: String): Boolean {
        val ip = candidate.trim()
        return ip.isEmpty() || ip == realIp || ip in nodeIps || ip.startsWith("127.")
    }

    // Asks for the public IP directly over the VPN network instead of the local proxy
    private fun fetchIpViaTunnel(realIp: String, nodeIps: Set<String>): String {
        return try {
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return ""
            // Takes the first network reporting VPN transport; with none, the lookup gives up and
            // returns "".
            val tunnelNetwork = cm.allNetworks.firstOrNull { network ->
                cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            } ?: return ""

            // Opening the connection through the Network binds it to the VPN network, so the local
            // proxy is not involved.
            val conn = (tunnelNetwork.openConnection(URL("https://api.ipify.org?format=json")) as? HttpURLConnection) ?: return ""
            try {
                conn.connectTimeout = 5_000
                conn.readTimeout = 5_000
                // Reading responseCode sends the request; any status other than 200 counts as
                // failure.
                if (conn.responseCode != 200) return ""
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val ip = JSONObject(body.trim()).optString("ip").trim()
                if (isBlockedExitIp(realIp, nodeIps, ip)) "" else ip
            } finally {
                try {
                    conn.inputStream?.close()
                } catch (ignored: Exception) {
                }
                try {
                    conn.errorStream?.close()
                } catch (ignored: Exception) {
                }
                try {
                    conn.disconnect()
                } catch (ignored: Exception) {
                }
            }
        } catch (ignored: Exception) {
            ""
        }
    }

    private fun refreshExitIp() {
        // The selection or check sequence changed before this run started, so the work is skipped
        // entirely.
        if (generation != activity.ipCheckSeq.get() || targetIndex != activity.selectedIndex) return

        val isBridge = activeServer?.isCsqtt == true
        // Timeout is 10 s for isCheburnet servers and 5 s otherwise; it applies to both connect
        // and read.
        val timeoutSeconds = if (activeServer?.isCheburnet == true) 10L else 5L
        // Requests go through the tunnel's local HTTP proxy
        val localProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 10809))

        val builder = MainActivity.httpClient.newBuilder()
        builder.proxy(localProxy)
        // A pool with zero idle connections means no socket is reused between these requests.
        builder.connectionPool(ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
        builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
        builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS)
        val okClient = builder.build()

        var foundIp = ""
        var foundLoc = ""
        var detailedApiSuccess = false

        // Address saved before connecting; a match against it means traffic is not yet going
        // through the tunnel.
        val realIp = prefs.getString("last_disconnected_real_ip", "") ?: ""
        val validNodeIps = setOf(
            "203.0.113.1",
            "203.0.113.2",
            "203.0.113.3",
            "203.0.113.4",
        )

        // The tunnel path is taken only for bridge servers while the service runs; any other case
        // uses the proxy chain.
        if (isBridge && UwUVpnService.isServiceRunning) {
            foundIp = fetchIpViaTunnel(realIp, validNodeIps)
        } else {
            try {
                // One call gives both address and location. It is accepted only if success is not
                // false, the address passes the filter, and neither the country_code nor the
                // country name is Russian.
                execute(okClient, "https://ipwho.is/?lang=ru").use { response ->
                    if (response.isSuccessful) {
                        val json = JSONObject(response.body?.string().orEmpty())
                        val ip = json.optString("ip").trim()
                        val country = json.optString("country")
                        val isRussian =
                            json.optString("country_code").equals("RU", ignoreCase = true) ||
                                country.equals("Россия", ignoreCase = true) ||
                                country.equals("Russia", ignoreCase = true)
                        if (json.optBoolean("success", true) &&
                            !isBlockedExitIp(realIp, validNodeIps, ip) &&
                            !isRussian
                        ) {
                            foundIp = ip
                            if (country.isNotEmpty()) {
                                val city = json.optString("city")
                                foundLoc = if (city.isNotEmpty()) "$city, $country" else country
                                // Marks the location as complete, which skips both the
                                // server-based fallback label and the second location lookup.
                                detailedApiSuccess = true
                            }
                        }
                    }
                }
            } catch (ignored: Exception) {
            }

            // Each fallback runs only if everything before it left a rejected or empty value, in
            // the order ipify, ifconfig.me, icanhazip, then Cloudflare.
            if (isBlockedExitIp(realIp, validNodeIps, foundIp)) foundIp = fetchIp(okClient, "https://api.ipify.org?format=json")
            if (isBlockedExitIp(realIp, validNodeIps, foundIp)) foundIp = fetchIp(okClient, "https://ifconfig.me/ip")
            if (isBlockedExitIp(realIp, validNodeIps, foundIp)) foundIp = fetchIp(okClient, "https://icanhazip.com")
            if (isBlockedExitIp(realIp, validNodeIps, foundIp)) foundIp = cloudflareIp(okClient, realIp, validNodeIps).orEmpty()
        }

        // Any value still rejected becomes empty, which the steps below treat as failure.
        if (isBlockedExitIp(realIp, validNodeIps, foundIp)) foundIp = ""

        // Checked again because the blocking calls above may have outlasted a server change or a
        // disconnect.
        if (generation != activity.ipCheckSeq.get()) return
        if (targetIndex != activity.selectedIndex || !activity.vpnActive) return

        if (foundIp.isNotEmpty()) {
            if (!detailedApiSuccess) {
                // Without API location data, the server's own city and country are used, or a
                // fixed label when no server is known.
                foundLoc = activeServer?.let { "${it.city}, ${it.country}" } ?: "Защищено"
            }
        }

        // Second lookup for the found address's location, skipped for bridge servers; on failure
        // the fallback location stays.
        if (foundIp.isNotEmpty() && !isBridge && !detailedApiSuccess) {
            try {
                execute(okClient, "https://ipwho.is/$foundIp?lang=ru").use { response ->
                    if (response.isSuccessful) {
                        val json = JSONObject(response.body?.string().orEmpty())
                        if (json.optBoolean("success", true)) {
                            val city = json.optString("city")
                            val country = json.optString("country")
                            if (country.isNotEmpty()) foundLoc = if (city.isNotEmpty()) "$city, $country" else country
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
        }

        // State can change again before the UI thread runs this, so every condition is rechecked
        // there.
        activity.runOnUiThread {
            if (
                !activity.isFinishing &&
                !activity.isDestroyed &&
                generation == activity.ipCheckSeq.get() &&
                targetIndex == activity.selectedIndex &&
                activity.vpnActive
            ) {
                var renderIp = foundIp
                var renderLoc = foundLoc

                if (renderIp.isNotEmpty()) {
                    // Success: the address is cached under the server index and the shared retry
                    // counter is reset.
                    prefs.edit()
                        .putString("cached_secure_ip_$targetIndex", renderIp)
                        .putString("cached_secure_loc_$targetIndex", renderLoc)
                        .apply()
                    activity.retryCount.set(0)
                    activity.updateIpInfo(renderIp, renderLoc)
                    return@runOnUiThread
                }

                // The counter is shared across runs. With it at 0, 1 and 2 three retries are
                // posted 600 ms apart, and the fourth failure reaches the cache fallback.
                if (activity.vpnActive && activity.retryCount.get() < 3) {
                    activity.retryCount.incrementAndGet()
                    activity.mainHandler.postDelayed(MainActivityActionTask(activity, 15), 600L)
                    return@runOnUiThread
                }

                // Fallback reads the cached result; a cached node address is deleted and treated
                // as absent.
                renderIp = prefs.getString("cached_secure_ip_$targetIndex", "") ?: ""
                renderLoc = prefs.getString("cached_secure_loc_$targetIndex", "") ?: ""
                if (renderIp in validNodeIps) {
                    prefs.edit()
                        .remove("cached_secure_ip_$targetIndex")
                        .remove("cached_secure_loc_$targetIndex")
                        .apply()
                    renderIp = ""
                    renderLoc = ""
                }

                if (renderIp.isNotEmpty()) {
                    activity.updateIpInfo(renderIp, renderLoc)
                } else {
                    // With no cache, a fixed label is shown with the server's location, or a fixed
                    // city when activeServer is null.
                    activeServer?.let {
                        activity.updateIpInfo("Защищено", "${it.city}, ${it.country}")
                    } ?: activity.updateIpInfo("Защищено", "Франкфурт, Германия")
                }
            }
        }
    }
}
