/*
 * Reads the CSQTT engine's stdout on its own thread. Any line that carries a tunnel config is
 * turned into a TUNCONF string and passed to the service's tryConfigureTun; the other lines are
 * filtered into the service log. It shares its flags and IP holder with other tasks of the same
 * session, and currentGen binds it to one session. When the stream ends or fails while that
 * session is still current and CSQTT is marked active, it treats the process as dead and stops the
 * VPN.
 */
package ru.wellenor.vpn.service

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class CsqttOutputReader(
    private val proc: Process,
    private val service: UwUVpnService,
    private val currentGen: Long,
    private val tunConfigured: AtomicBoolean,
    private val currentTunIp: AtomicReference<String?>,
    private val targetServerName: String,
    private val targetServerIndex: Int,
    private val udsName: String,
    private val tunDelivered: AtomicBoolean,
) : () -> Unit {
    override fun invoke() {
        try {
            proc.inputStream.bufferedReader().use { reader ->
                for (line in reader.lineSequence()) {
                    // Checked on every line, so a reader left over from a replaced session quits
                    // at its next line instead of configuring the new session's TUN.
                    if (service.sessionGen.get() != currentGen) break
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) continue
                    // Extract a "TUNCONF:<ip>:<dns>" string from any of the engine's output formats
                    val tunConfigStr: String? = when {
                        trimmed.contains("__CSQTT_EVENT__|CONFIG|") -> {
                            val payload = trimmed.substringAfter("__CSQTT_EVENT__|CONFIG|").trim()
                            try {
                                // An empty or missing "config" field yields null, so the line
                                // falls through to the log filter below.
                                JSONObject(payload).optString("config").let { c -> if (c.isNotEmpty()) c else null }
                            } catch (e: Exception) {
                                if (payload.contains("TUNCONF:")) "TUNCONF:${payload.substringAfter("TUNCONF:").trim().trim('"', '}', ' ')}" else null
                            }
                        }
                        trimmed.startsWith("TUNCONF:") -> trimmed
                        // Embedded TUNCONF text is cut from its marker to the end of the line,
                        // then stray quotes, braces, spaces and line breaks are trimmed from the
                        // ends.
                        trimmed.contains("TUNCONF:") -> trimmed.substring(trimmed.indexOf("TUNCONF:")).trim('"', '}', ' ', '\r', '\n')
                        trimmed.contains("Tunnel IP:") && trimmed.contains("DNS:") -> {
                            try {
                                val ip = trimmed.substringAfter("Tunnel IP:").substringBefore("/").substringBefore(" ").trim()
                                val dns = trimmed.substringAfter("DNS:").trim()
                                if (ip.isNotEmpty()) "TUNCONF:$ip:$dns" else null
                            } catch (e: Exception) { null }
                        }
                        else -> null
                    }
                    if (tunConfigStr != null) {
                        service.tryConfigureTun(currentGen, tunConfigured, currentTunIp, targetServerName, targetServerIndex, udsName, proc, tunDelivered, tunConfigStr, "stdout_config_event")
                    } else if (!trimmed.contains("__CSQTT_EVENT__|READY|") && !trimmed.contains("ChannelBind активен") && !trimmed.contains("Сессия готова")) {
                        if (trimmed.contains("error", ignoreCase = true) || trimmed.contains("warn", ignoreCase = true) || trimmed.contains("connected", ignoreCase = true) || trimmed.contains("worker", ignoreCase = true) || trimmed.contains("turn", ignoreCase = true) || trimmed.contains("фатал", ignoreCase = true) || trimmed.contains("failed", ignoreCase = true) || trimmed.contains("timeout", ignoreCase = true) || trimmed.contains("rejected", ignoreCase = true) || trimmed.contains("[ok", ignoreCase = true)) {
                            service.logEvent("CSQTT: $trimmed")
                        }
                    } else {
                        service.logEvent("CSQTT: $trimmed")
                    }
                }
            }
        } catch (e: Exception) {
            // A read failure is logged with its message and then goes through the same finally
            // check as a normal end of stream.
            service.logEvent("CSQTT stdout reader ended: ${e.message}")
        } finally {
            // Runs on both normal and failed ends of output; the stop is skipped when a newer
            // session has started or CSQTT is no longer marked active.
            if (service.sessionGen.get() == currentGen && service.isCsqttActive) {
                service.logEvent("CSQTT process terminated unexpectedly")
                service.stopVpnInternal(currentGen, true)
            }
        }
    }
}
