/*
 * Describes one server entry and derives its display labels from the name, address and raw config
 * text rather than storing them. Each getter recomputes on every read. city and load depend on
 * country, and isCsqtt depends on isCheburnet, so editing a keyword list in one getter can change
 * the others. pingMs is the only mutable field, and it is volatile so that a ping written on one
 * thread is seen by readers on another.
 */
package ru.wellenor.vpn

import org.json.JSONObject
import java.util.Locale

data class AndroidServer(
    val index: Int,
    val name: String,
    val address: String,
    val port: Int,
    val rawConfigJson: String,
    @Volatile var pingMs: Long = 0,
) {
    val proto: String
        get() {
            val cleanName = name.lowercase(Locale.ROOT)
            // Branch order decides ties: a server matching both reserve checks gets the Csqtt
            // label. A name containing "direct" is labeled Direct on any port, not only on 8443.
            return when {
                isCsqtt -> "Скоростной резерв"
                isCheburnet -> "Аварийный резерв"
                port == 8443 || cleanName.contains("direct") -> "Direct"
                cleanName.contains("whitelist") || name.lowercase(Locale.ROOT).contains("белый") -> "Резервный канал"
                else -> "VLESS Reality"
            }
        }

    val city: String
        get() {
            val cleanName = name.lowercase(Locale.ROOT)
            return when {
                country == "Нидерланды" -> "Амстердам"
                cleanName.contains("quasar") || cleanName.contains("vk") || cleanName.contains("falkenstein") -> "Фалькенштайн"
                else -> "Франкфурт"
            }
        }

    val country: String
        get() {
            // Name and address are joined so a keyword in either one counts. The word-boundary
            // regex matches "nl" only as a whole word, so "nl-1" matches but "online" does not.
            val addr = (name + " " + address).lowercase(Locale.ROOT)
            val isNL = addr.contains("\\bnl\\b".toRegex()) ||
                    addr.contains("нидерланд") ||
                    addr.contains("netherlands") ||
                    addr.contains("supernova") ||
                    addr.contains("yandex") ||
                    addr.contains("амстердам") ||
                    addr.contains("cheburnet") ||
                    addr.contains("чебурнет") ||
                    addr.contains("203.0.113.10") ||
                    addr.contains("csqtt") ||
                    addr.contains("vk media")

            return if (isNL) "Нидерланды" else "Германия"
        }

    val sni: String
        get() {
            // Any parse error returns the default host. A missing path yields an empty serverName,
            // which falls through to the name-based guess.
            return try {
                val json = JSONObject(rawConfigJson)
                val outbounds = json.optJSONArray("outbounds")
                val firstOutbound = outbounds?.optJSONObject(0)
                val stream = firstOutbound?.optJSONObject("streamSettings")
                val reality = stream?.optJSONObject("realitySettings")
                val serverName = reality?.optString("serverName") ?: ""
                if (serverName.isNotEmpty()) {
                    serverName
                } else {
                    val cleanName = name.lowercase(Locale.ROOT)
                    when {
                        cleanName.contains("supernova") || cleanName.contains("nl") -> "www.apple.com"
                        cleanName.contains("quasar") -> "www.jetbrains.com"
                        else -> "blog.cloudflare.com"
                    }
                }
            } catch (e: Exception) {
                "blog.cloudflare.com"
            }
        }

    val isCheburnet: Boolean
        get() {
            val cleanName = name.lowercase(Locale.ROOT)
            return cleanName.contains("cheburnet") || 
                   cleanName.contains("чебурнет") || 
                   cleanName.contains("dnstt") || 
                   cleanName.contains("🧱") ||
                   rawConfigJson.contains("\"_cheburnet\"")
        }

    val isCsqtt: Boolean
        get() {
            val cleanName = name.lowercase(Locale.ROOT)
            return rawConfigJson.contains("\"_csqtt\"") ||
                   cleanName.contains("csqtt") ||
                   cleanName.contains("vk media") ||
                   cleanName.contains("звонк") ||
                   (cleanName.contains("белый список") && !isCheburnet) ||
                   cleanName.contains("\\bturn\\b".toRegex())
        }

    val isWhitelist: Boolean
        get() {
            val cleanName = name.lowercase(Locale.ROOT)
            return isCsqtt || isCheburnet ||
                   cleanName.contains("whitelist") || 
                   cleanName.contains("белый") || 
                   cleanName.contains("\uD83D\uDEE1")
        }

    val displayPing: Int
        get() = if (pingMs > 0) pingMs.toInt() else 0

    /**
     * Only a negative pingMs means offline; the default zero does not, and displayPing shows zero
     * for both cases.
     */
    val isOffline: Boolean
        get() = pingMs < 0

    val load: Int
        get() {
            if (isOffline) return 0
            val baseLoad = when {
                country == "Нидерланды" -> 22
                city == "Фалькенштайн" -> 12
                else -> 15
            }
            // The load is computed from the ping, not measured: a base value plus (pingMs mod 7)
            // minus 3, clamped to 8..85. For example, a Netherlands server at 50 ms gives 22 + (1
            // − 3) = 20.
            val noise = if (pingMs > 0) ((pingMs.toInt() % 7) - 3) else 0
            return (baseLoad + noise).coerceIn(8, 85)
        }
}
