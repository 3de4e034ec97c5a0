/*
 * Runs one MainActivity action chosen by an integer code, so a single Runnable type can be posted
 * to the UI thread or an executor. Most branches first check that the activity is neither
 * finishing nor destroyed. Code 2 pings every server on activity.executor and blocks for up to 5
 * seconds waiting for them. It then raises some pings against reference nodes, writes them back to
 * the server list and saves the cache. Finally it posts code 7 to the UI thread, which reselects
 * the current server.
 */
package ru.wellenor.vpn

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import ru.wellenor.vpn.service.UwUVpnService

/**
 * Действия MainActivity, выбираемые по коду [action].
 */
internal class MainActivityActionTask(
    private val activity: MainActivity,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                if (!activity.isFinishing && !activity.isDestroyed) MainActivity.showStatus(activity, "Загрузка обновления уже выполняется...", true)
            }
            1 -> {
                if (!activity.isFinishing && !activity.isDestroyed) activity.checkForUpdate(true)
            }
            2 -> { // пинг всех серверов; quasar/supernova-узлы получают пинг не ниже опорного + 10/+8 мс
                // Read before the try so that the finally block can clear the flag on every exit,
                // including the early return for an empty list.
                val pingAllRunning = activity.pingAllRunning
                val snapshot = activity.servers
                try {
                    val list = ArrayList(snapshot)
                    if (list.isEmpty()) return
                    // One count per server. The wait below stops after 5 seconds, so pings still
                    // unfinished by then are used as they stand.
                    val latch = CountDownLatch(list.size)
                    val lock = Any()
                    val bestIdx = Ref.LongRef()
                    list.forEach { ping ->
                        activity.executor.execute(PingTask(ping, activity, latch, lock, bestIdx, 0))
                    }
                    // A timeout or an interrupt is ignored, and the code goes on with whatever
                    // pingMs values are set by then.
                    try { latch.await(5, TimeUnit.SECONDS) } catch (ignored: Exception) {}
                    var quasarPing = 0L; var novaPing = 0L
                    // Reference pass: only port-8443 nodes, or names containing vector, direct or
                    // emergency, with a positive ping are used. A quasar name sets quasarPing, and
                    // a supernova name or the whole word nl sets novaPing. A later match
                    // overwrites an earlier one.
                    for (ping in list) {
                        val nl = ping.name.lowercase()
                        if (ping.port != 8443 && !nl.contains("vector") && !nl.contains("direct") && !nl.contains("emergency")) continue
                        if (ping.pingMs <= 0L) continue
                        if (nl.contains("quasar")) { quasarPing = ping.pingMs; continue }
                        if (nl.contains("supernova") || Regex("\\bnl\\b").containsMatchIn(nl)) novaPing = ping.pingMs
                    }
                    // Adjust pass: reference, CSQTT, Cheburnet and unmeasured entries are skipped,
                    // and the rest are raised to at least the reference ping plus 10 or 8 ms. For
                    // example, with quasarPing 40, a quasar ping of 35 becomes 50, while 60 stays
                    // 60.
                    for (ping in list) {
                        if (ping.pingMs <= 0L) continue
                        val nl = ping.name.lowercase()
                        if (ping.port == 8443 || nl.contains("vector") || nl.contains("direct") || nl.contains("emergency") || ping.isCsqtt || ping.isCheburnet) continue
                        if (nl.contains("quasar") && quasarPing > 0L) {
                            if (ping.pingMs < quasarPing + 10) ping.pingMs = quasarPing + 10
                        } else if ((nl.contains("supernova") || Regex("\\bnl\\b").containsMatchIn(nl)) && novaPing > 0L) {
                            if (ping.pingMs < novaPing + 8) ping.pingMs = novaPing + 8
                        }
                    }
                    // A ping is written back only to the snapshot entry with the same index and an
                    // identical rawConfigJson. An entry whose config differs keeps its old value.
                    list.forEach { ping ->
                        val original = snapshot.find { it.index == ping.index }
                        if (original != null && original.rawConfigJson == ping.rawConfigJson) {
                            original.pingMs = ping.pingMs
                        }
                    }
                    activity.saveServerCache(snapshot)
                    activity.runOnUiThread(MainActivityActionTask(activity, 7))
                } finally {
                    pingAllRunning.set(false)
                }
            }
            3 -> {
                // Handles a start that the activity is waiting on. The pending flag is cleared
                // once, then the UI follows whether UwUVpnService reports itself running, with an
                // error status when it does not.
                if (!activity.vpnActive && activity.pendingVpnStart && !activity.isFinishing && !activity.isDestroyed) {
                    activity.pendingVpnStart = false
                    if (!UwUVpnService.isServiceRunning) {
                        activity.applyVpnState(false)
                        activity.showStatus("Не удалось запустить подключение. Повторите попытку", "⚠", false)
                    } else {
                        activity.applyVpnState(true)
                    }
                }
            }
            // Codes 4, 5 and 18 all call fetchExitIp under the same lifecycle check.
            4 -> {
                if (!activity.isFinishing && !activity.isDestroyed) activity.fetchExitIp()
            }
            5 -> {
                if (!activity.isFinishing && !activity.isDestroyed) activity.fetchExitIp()
            }
            6 -> { // сброс кнопки
                activity.btnOnboardApply.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
            // Reselects the server at selectedIndex when it lies in range. An empty list, or an
            // index such as -1 or one equal to the size, calls onStopped instead.
            7 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val cached = activity.servers
                    if (cached.isNotEmpty()) {
                        val total = cached.size
                        val idx = activity.selectedIndex
                        if (idx >= 0 && idx < total) {
                            activity.selectServer(cached[idx])
                            return
                        }
                        activity.uiHost?.onStopped()
                        return
                    }
                    activity.uiHost?.onStopped()
                }
            }
            8 -> {
                if (!activity.isFinishing && !activity.isDestroyed) Unit
            }
            9 -> {
                if (!activity.isFinishing && !activity.isDestroyed) Unit
            }
            10 -> {
                if (!activity.isFinishing && !activity.isDestroyed) Unit
            }
            11 -> SubscriptionResultCallback.resumeUi(activity)
            12 -> {
                if (!activity.isFinishing && !activity.isDestroyed)
                    activity.showErrorDialog("Нет связи с сервером обновлений [NET-01].\nПроверьте подключение к сети.")
            }
            13 -> {
                if (!activity.isFinishing && !activity.isDestroyed)
                    MainActivity.showStatus(activity, "Загрузка обновления уже выполняется...", true)
            }
            14 -> {
                if (!activity.isFinishing && !activity.isDestroyed)
                    activity.showErrorDialog("Не удалось обработать данные обновления [SYS-01].")
            }
            15 -> ExitIpRefresher.refetchExitIp(activity)
            16 -> ConnectStatusHandler.retryPending(activity)
            17 -> ConnectStatusHandler.showLoadError(activity)
            18 -> {
                if (!activity.isFinishing && !activity.isDestroyed) activity.fetchExitIp()
            }
            else -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.uiHost?.setConnectionState(false, true, if (activity.vpnActive) "Переключение узла..." else "Настройка защищённого канала")
                }
            }
        }
    }
}
