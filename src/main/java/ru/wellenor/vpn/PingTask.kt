/*
 * Runs one of four jobs chosen by kind, and each casts the five untyped constructor slots to the
 * types that kind expects, so a slot of the wrong type fails at the cast. Kind 0 measures one
 * server's latency by a TCP connect or a domain check and folds it into server.pingMs. It then
 * counts down a latch shared with the sibling tasks and throttles UI refreshes through a shared
 * lock and timestamp. Kinds 1 and 2 drive the update-download dialog and hand the finished APK to
 * installApk; any other kind loads an app icon into a cache and posts it through a handler.
 */
package ru.wellenor.vpn

import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.SystemClock
import android.util.LruCache
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import okhttp3.Call
import org.json.JSONObject
import ru.wellenor.vpn.service.UwUVpnService
import ru.wellenor.vpn.ui.AppHolder

/** Фоновые задачи MainActivity; вариант выбирается по [kind]. */
class PingTask(
    @JvmField val subject: Any?,
    @JvmField val owner: Any?,
    @JvmField val target: Any?,
    @JvmField val extra: Any?,
    @JvmField val sink: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Takes the activity first but stores it in the owner slot and the object in the subject slot,
     * which is where the kinds that read owner as MainActivity expect them.
     */
    constructor(owner: MainActivity, subject: Any?, target: TextView, extra: Any?, sink: Any?, kind: Int) :
        this(subject, owner, target, extra, sink, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val server = subject as AndroidServer
                val activity = owner as MainActivity
                val latch = target as CountDownLatch
                val lastUpdateLock = extra as Any
                val lastUpdate = sink as Ref.LongRef
                var sock: Socket? = null
                // действие в UI: 8 — успех, 9 — ошибка, 10 — прочие Throwable
                var uiActionId = 10
                try {
                    val nameLow = server.name.lowercase()
                    val customPort = server.port
                    // A server counts as vector by port 8443 or by its name; for example "Direct
                    // DE" on port 443 is vector, and "Supernova NL" on port 443 is not.
                    val isVector = customPort == 8443 ||
                        nameLow.contains("vector") ||
                        nameLow.contains("direct") ||
                        nameLow.contains("emergency")

                    // ЧЕБУРНЕТ: пинг через проверку домена туннеля
                    if (server.isCheburnet) {
                        // This default applies when the JSON has no _cheburnet object or domain,
                        // when the domain is blank, or when parsing throws.
                        var tunnelDomain = "t.tunnel.example"
                        try {
                            val rawJson = server.rawConfigJson
                            val json      = JSONObject(rawJson)
                            val cheburObj = json.optJSONObject("_cheburnet")
                            tunnelDomain = cheburObj?.optString("domain", "t.tunnel.example") ?: "t.tunnel.example"
                            if (tunnelDomain.isNullOrBlank()) tunnelDomain = "t.tunnel.example"
                        } catch (_: Exception) {
                            tunnelDomain = "t.tunnel.example"
                        }

                        // A null result or a value of zero or below counts as a failed check.
                        val ms = UwUVpnService.checkDomain(activity, tunnelDomain)?.toLong()
                        if (ms != null && ms > 0) {
                            val curr = server.pingMs
                            if (curr <= 0) {
                                server.pingMs = ms
                            } else {
                                // Smoothing example: with curr 100 and ms 200, the new value is 65
                                // + 70 = 135.
                                server.pingMs = (curr * 0.65 + ms * 0.35).toLong()
                            }
                        } else {
                            // While the VPN is up on this selected server, a failed probe keeps
                            // the last positive ping instead of resetting it to -1.
                            val isSelectedAndActive = activity.vpnActive && server.index == activity.selectedIndex && server.pingMs > 0
                            if (!isSelectedAndActive) {
                                server.pingMs = -1L
                            }
                        }
                    } else if (server.isCsqtt) {
                        // CSQTT: пингуем VK (vk.com:443)
                        val vkAddr = try { InetAddress.getByName("vk.com").hostAddress ?: PROBE_HOST ?: "87.240.132.72" } catch (_: Exception) { PROBE_HOST ?: "87.240.132.72" }
                        val start = System.currentTimeMillis()
                        sock = Socket()
                        try { sock.setSoLinger(true, 0) } catch (_: Exception) {}
                        try { sock.tcpNoDelay = true } catch (_: Exception) {}
                        // A timeout after 2000 ms or a refused connect throws and is handled by
                        // the shared catch below.
                        sock.connect(InetSocketAddress(vkAddr, 443), 2000)
                        var rtt = System.currentTimeMillis() - start
                        if (rtt <= 0) rtt = 25L                     // 0 мс заменяем на 25 мс
                        rtt += 42L                                  // поправка +42 мс
                        val curr = server.pingMs
                        if (curr <= 0) {
                            server.pingMs = rtt
                        } else {
                            server.pingMs = (curr * 0.65 + rtt * 0.35).toLong()
                        }
                    } else {
                        // Vector servers are probed at their own address and port, falling back to
                        // fixed values when those are empty or not positive; all other servers are
                        // probed at one common host on port 443.
                        val pingAddr = if (isVector) {
                            if (server.address.isNotEmpty()) server.address else "203.0.113.10"
                        } else {
                            PROBE_HOST ?: "185.185.70.71"
                        }
                        val pingPort = if (isVector) {
                            if (server.port > 0) server.port else 8443
                        } else {
                            443
                        }
                        val start = System.currentTimeMillis()
                        sock = Socket()
                        try { sock.setSoLinger(true, 0) } catch (_: Exception) {}
                        try { sock.tcpNoDelay = true } catch (_: Exception) {}
                        sock.connect(InetSocketAddress(pingAddr, pingPort), 2500)
                        var rtt = System.currentTimeMillis() - start
                        if (rtt <= 0) rtt = 20L                    // 0 мс заменяем на 20 мс
                        if (!isVector) {
                            // The regex matches "nl" only as a whole word, so "Amsterdam NL" gets
                            // 48 but "online" gets 45.
                            val simulated = if (nameLow.contains("supernova") || Regex("\\bnl\\b").containsMatchIn(nameLow)) 48L else 45L
                            rtt += simulated
                        }
                        val curr = server.pingMs
                        if (curr <= 0) {
                            server.pingMs = rtt
                        } else {
                            // The smoothing leans toward the old value when the new sample jumps
                            // up and toward the new one when it drops. With curr 100 and rtt 200,
                            // 200 > 160, so the result is 75 + 50 = 125. With curr 200 and rtt
                            // 100, 200 > 140, so the result is 80 + 60 = 140.
                            server.pingMs = when {
                                rtt > curr + 60L -> (curr * 0.75 + rtt * 0.25).toLong()
                                curr > rtt + 40L -> (curr * 0.4 + rtt * 0.6).toLong()
                                else -> (curr * 0.65 + rtt * 0.35).toLong()
                            }
                        }
                    }
                    // Reached only when no branch above threw.
                    uiActionId = 8
                } catch (_: Exception) {
                    val isSelectedAndActive = activity.vpnActive && server.index == activity.selectedIndex && server.pingMs > 0
                    if (!isSelectedAndActive) {
                        server.pingMs = -1L
                    }
                    uiActionId = 9
                } finally {
                    // The finally block closes the socket and counts down the latch even when the
                    // probe failed, so a caller waiting on the latch is always released.
                    try { sock?.close() } catch (_: Exception) {}
                    latch.countDown()
                    // The task posts a refresh at most once per 350 ms across all tasks sharing
                    // lastUpdate. A task that sees the latch at zero always posts, so the final
                    // state still reaches the UI.
                    val now = android.os.SystemClock.uptimeMillis()
                    var doPost = false
                    // The lock makes the read-compare-write of lastUpdate atomic between
                    // concurrently finishing tasks.
                    synchronized(lastUpdateLock) {
                        if (now - lastUpdate.element > 350 || latch.count == 0L) {
                            lastUpdate.element = now
                            doPost = true
                        }
                    }
                    if (doPost) {
                        activity.runOnUiThread(MainActivityActionTask(activity, uiActionId))
                    }
                }
            }
            1 -> {
                val activity = owner as MainActivity
                val dialog = subject as Dialog
                val tvBytes = target as TextView
                val dlMbStr = extra as String
                val tvStatus = sink as TextView
                // The views are left untouched once the activity is finishing or destroyed, or
                // once the dialog is closed.
                if (!activity.isFinishing && !activity.isDestroyed && dialog.isShowing) {
                    tvBytes.text = "$dlMbStr МБ"
                    tvStatus.text = "Скачивание файлов обновления..."
                }
            }
            2 -> {
                val activity = owner as MainActivity
                val call = subject as Call
                val tvStatus = target as TextView
                val dialog = extra as Dialog
                val targetApk = sink as File
                // A cancelled download call skips the install, as does a finishing or destroyed
                // activity.
                if (!activity.isFinishing && !activity.isDestroyed && !call.isCanceled()) {
                    tvStatus.text = "Запуск программы установки..."
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    activity.installApk(targetApk)
                }
            }
            else -> {
                // getApplicationIcon throws for an unknown package. The exception is swallowed, so
                // nothing is cached or posted and the holder keeps whatever it showed.
                val packageManager = subject as PackageManager
                val targetPkg = owner as String
                @Suppress("UNCHECKED_CAST")
                val iconCache = target as LruCache<String, Drawable>
                val mainHandler = extra as Handler
                val holder = sink as AppHolder
                var drawable: Drawable? = null
                try {
                    drawable = packageManager.getApplicationIcon(targetPkg)
                } catch (_: Exception) {}
                if (drawable != null) {
                    // The icon is cached before the post, so later lookups for this package can
                    // hit the cache without another PackageManager call.
                    iconCache.put(targetPkg, drawable)
                    mainHandler.post(MultiTaskRunnable(holder, targetPkg, drawable, 7))
                }
            }
        }
    }
}

/** The fixed probe addresses stay the defaults; the setting wellenor.probe.host points them elsewhere (runs and tests: this machine). */
private val PROBE_HOST: String? = System.getProperty("wellenor.probe.host")
