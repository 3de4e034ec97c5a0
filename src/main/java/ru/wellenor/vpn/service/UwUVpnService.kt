/*
 * Runs one VPN session at a time, each tagged with a number from sessionGen. startSession bumps
 * the number, writes the engine config, starts the engine process, and starts threads that lead to
 * tryConfigureTun. That method builds the TUN, passes its descriptor to the engine over a local
 * socket, and through onConnected marks the service as up. Every delayed or background step
 * carries the number it was started with and does nothing once sessionGen has moved on, so a
 * leftover timer or reader cannot stop or change a newer session. stopVpnInternal is where a
 * session ends, unless failover moves on to the next cached server instead.
 */
package ru.wellenor.vpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import ru.wellenor.vpn.MainActivity
import ru.wellenor.vpn.R
import ru.wellenor.vpn.ServiceThreadFactory
import ru.wellenor.vpn.UpdateDialogRunnable
import ru.wellenor.vpn.util.RemoteSmartRulesManager
import ru.wellenor.vpn.util.StorageUtils

/**
 * The VPN: runs the engine process for the selected server (an Xray-style core for VLESS configs,
 * CSQTT, Cheburnet), builds the TUN (with the address that CSQTT announces, or a fixed one) and
 * hands its descriptor to the engine over a local socket, keeps a foreground notification,
 * broadcasts its state (ACTION_STATE) and follows the underlying network.
 */
class UwUVpnService : VpnService() {
    companion object {
        /**
         * The extras are extra_state ("connecting", "connected", "disconnected", or a switch
         * reason such as "auto_failover") and extra_server_name.
         */
        const val ACTION_STATE = "ru.wellenor.vpn.VPN_STATE"
        private const val CHANNEL_ID = "uwu_vpn_status"
        private const val NOTIF_ID = 7700
        private const val CORE_TUN = "TUNCONF:172.19.0.2:1.1.1.1,8.8.8.8"

        /**
         * These are process-wide, so the activity and the tile read them without binding. They are
         * volatile because reader threads, the main handler and callers on other threads all touch
         * them.
         */
        @JvmField @Volatile var isServiceRunning = false
        @JvmField @Volatile var isServiceStarting = false

        /** Resolvers that answer slowly or are filtered; the DNS probes skip them. */
        @JvmField val SLOW_OR_BLOCKED_PUBLIC_DNS: Set<String> = setOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "208.67.222.222")
        @JvmField val chebProbeSeq = AtomicInteger()
        /** The Cheburnet config's NSDI servers ("ip[:port]"), filled when such a session starts. */
        @JvmField val CHEBURNET_NSDI_SERVERS: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

        /**
         * logEvent runs on several threads, and SimpleDateFormat is not safe to share between
         * them.
         */
        private val logTime = SupplierThreadLocal(ServiceSupplier(0))
        private val sessionRandom = SupplierThreadLocal(ServiceSupplier(1))

        @JvmStatic fun newLogDateFormat(): Any = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        @JvmStatic fun newSessionRandom(): Any = java.util.Random()

        /**
         * Daemon threads do not keep the process alive on their own.
         */
        @JvmStatic fun newServiceThread(r: Runnable) = Thread(r, "UwU-Service").apply { isDaemon = true }
        @JvmStatic fun newBackgroundThread(r: Runnable) = Thread(r, "UwU-EngineReader").apply { isDaemon = true }
        @JvmStatic fun newTaskThread(r: Runnable) = Thread(r, "UwU-Watchdog").apply { isDaemon = true }
        @JvmStatic fun newWorkerThread(r: Runnable) = Thread(r, "UwU-Probe").apply { isDaemon = true }

        /** A TXT query to one DNS server: round trip in ms, or ≤0 when it did not answer. */
        @JvmStatic fun queryDnsServer(ipPort: String, domain: String, timeoutMs: Int, net: Network?): Int =
            DnsProbe.probeTxtQuery(ipPort, domain, timeoutMs, net)

        /** How fast a tunnel domain answers through DNS (the Cheburnet ping), or null. */
        @JvmStatic fun checkDomain(activity: MainActivity, domain: String): Int? =
            try { DnsProbe.estimateDnsLatency(activity, domain) } catch (e: Exception) { null }

        /** One parallel health probe: a live answer sets flag, a failure counts. */
        @JvmStatic fun runProbe(flag: AtomicBoolean, svc: UwUVpnService, endpoint: String, timeoutMs: Int, latch: CountDownLatch, failures: AtomicInteger) {
            try {
                // Only a strictly positive round trip counts as alive. Zero, a negative value or
                // an exception counts as a failure.
                if (queryDnsServer(endpoint, svc.tunnelDomain, timeoutMs, svc.activeUnderlyingNetwork) > 0) flag.set(true) else failures.incrementAndGet()
            } catch (e: Exception) {
                failures.incrementAndGet()
            } finally {
                // The count-down is in finally, so whoever waits on the latch is released even
                // when the query throws.
                latch.countDown()
            }
        }

        /** 25 s after a start: a session that still has no TUN ends with an error. */
        @JvmStatic fun runScheduledTask(svc: UwUVpnService, gen: Long) {
            // Only the session that posted this timer counts, and only while it is still starting.
            // A CSQTT session is left out of this check.
            if (svc.sessionGen.get() == gen && svc.isStarting && !svc.isCsqttActive) {
                svc.logEvent("ERROR: no TUN within 25 seconds, aborting session")
                svc.stopVpnInternal(gen, true)
            }
        }

        /** A while after connecting: the engine must still run, and a DNS tunnel's servers answer. */
        @JvmStatic fun runScheduledFollowUp(svc: UwUVpnService, gen: Long) {
            // A newer session, or one that already stopped, ends the chain here without reposting.
            if (svc.sessionGen.get() != gen || !svc.isRunning) return
            if (svc.process?.isAlive != true) {
                svc.logEvent("ERROR: engine process exited")
                svc.stopVpnInternal(gen, true)
                return
            }
            // Only Cheburnet sessions have a non-empty tier. With no NSDI servers there is nothing
            // to probe.
            if (svc.chebActiveTier.isNotEmpty() && CHEBURNET_NSDI_SERVERS.isNotEmpty()) {
                val alive = AtomicBoolean()
                val failures = AtomicInteger()
                val latch = CountDownLatch(CHEBURNET_NSDI_SERVERS.size)
                for (ep in CHEBURNET_NSDI_SERVERS) {
                    ServiceThreadFactory(4).newThread(UpdateDialogRunnable(alive, svc, ep, 1000, latch, failures)).start()
                }
                // The wait is capped at 1500 ms, so a server that never answers cannot hold this
                // check longer than that.
                latch.await(1500, TimeUnit.MILLISECONDS)
                if (!alive.get()) {
                    // A silent round only counts and logs. The session keeps running.
                    svc.consecutiveProbeFailures++
                    svc.logEvent("Cheburnet: no NSDI server answered (${failures.get()} failed)")
                }
            }
            // The check reposts itself every 30 s for as long as this session lives. onConnected
            // starts the chain 10 s after connecting.
            svc.handler.postDelayed(ServiceActionTask(svc, gen, 1), 30_000L)
        }
    }

    /**
     * A number that grows by one on each start and each stop. Code scheduled for a session keeps
     * its value and compares it with this before acting.
     */
    @JvmField val sessionGen = AtomicLong()
    /**
     * These are per-instance counterparts of the companion flags. isStarting stays true until
     * onConnected runs or the session stops.
     */
    @JvmField @Volatile var isStarting = false
    @JvmField @Volatile var isRunning = false
    @JvmField @Volatile var isCsqttActive = false
    @JvmField @Volatile var chebActiveTier = ""
    @JvmField @Volatile var chebForcedTier = ""
    @JvmField @Volatile var activeUnderlyingNetwork: Network? = null
    @JvmField @Volatile var lastNetworkSwitchTime = 0L
    @JvmField @Volatile var lastSessionConnectTime = 0L
    @JvmField @Volatile var consecutiveProbeFailures = 0
    @JvmField @Volatile var isScreenOn = true
    @JvmField @Volatile var screenJustWokeUp = false
    @JvmField @Volatile var lastScreenWakeTime = 0L
    @JvmField val probeExecutor: Executor = Executors.newCachedThreadPool(ServiceThreadFactory(1))
    val connectivityManager: ConnectivityManager? by lazy { getSystemService(ConnectivityManager::class.java) }

    /**
     * Bound to the main looper. State changes and teardown are posted here so they run one at a
     * time, in order.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var process: Process? = null
    @Volatile private var tun: ParcelFileDescriptor? = null
    @Volatile private var serverName = ""
    @Volatile private var serverIndex = 0
    @Volatile private var config = ""
    /**
     * This default stays unless a Cheburnet config names a domain.
     */
    @Volatile private var tunnelDomain = "t.tunnel.example"
    private var screenReceiver: ScreenStateReceiver? = null
    private var networkCallback: UnderlyingNetworkCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP ends the current session. SWITCH_SERVER with a config starts that server, and
        // without one it moves to the next cached server. Any other action, including the null
        // intent of a sticky restart, uses the extra or the stored active_config_json.
        when (intent?.action) {
            "ru.wellenor.vpn.STOP" -> stopVpnInternal(sessionGen.get(), false)
            "ru.wellenor.vpn.SWITCH_SERVER" -> {
                val next = intent.getStringExtra("extra_config")
                if (next != null) {
                    startSession(next, intent.getStringExtra("extra_server_name") ?: "", intent.getIntExtra("extra_server_index", 0))
                } else {
                    switchToNextServer("connecting")
                }
            }
            else -> {
                val cfg = intent?.getStringExtra("extra_config")
                    ?: StorageUtils.getSafePrefs(this).getString("active_config_json", null)
                // With no config there is nothing to run. NOT_STICKY keeps the system from
                // recreating the service just to stop again.
                if (cfg.isNullOrEmpty()) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                startSession(cfg, intent?.getStringExtra("extra_server_name") ?: "", intent?.getIntExtra("extra_server_index", 0) ?: 0)
            }
        }
        // When the system recreates a sticky service, the intent is null. The else branch above
        // then runs from the stored config.
        return START_STICKY
    }

    override fun onRevoke() {
        // A revoked VPN is a normal stop, not an error. Failover is not tried, and vpn_was_active
        // is cleared.
        stopVpnInternal(sessionGen.get(), false)
    }

    override fun onDestroy() {
        // Bumping the number first makes every pending timer, reader and post from the old session
        // return without acting.
        sessionGen.incrementAndGet()
        stopEngine()
        unregisterWatchers()
        isServiceRunning = false
        isServiceStarting = false
        super.onDestroy()
    }

    /** Appends a line to filesDir/vpn.log, the log that the logs page shows. */
    fun logEvent(msg: String) {
        try {
            val file = File(filesDir, "vpn.log")
            // Past 256 KiB the file is cut down to its last 500 lines before appending, so it
            // stays bounded. Any I/O error is swallowed, so logging never breaks a caller.
            if (file.length() > 256 * 1024) file.writeText(file.readLines().takeLast(500).joinToString("\n", postfix = "\n"))
            file.appendText("[" + (logTime.get() as SimpleDateFormat).format(Date()) + "] " + msg + "\n")
        } catch (e: Exception) {
        }
    }

    private fun broadcastState(state: String) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("extra_state", state).putExtra("extra_server_name", serverName))
    }

    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not fail, so this runs on every
        // notification build.
        nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Статус VPN", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield_check)
            .setContentTitle(serverName.ifEmpty { getString(R.string.app_name) })
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(OpenSettingsIntentProvider(this).invoke())
            .addAction(Notification.Action.Builder(null, "Стоп", StopVpnIntentProvider(this).invoke()).build())
            .addAction(Notification.Action.Builder(null, "Сменить сервер", SwitchServerIntentProvider(this).invoke()).build())
            .addAction(Notification.Action.Builder(null, "Настройки", OpenSettingsIntentProvider(this).invoke()).build())
            .build()
    }

    /** Starts (or restarts) a session for one server: engine process first, then the TUN. */
    private fun startSession(cfg: String, name: String, index: Int) {
        // The new number is taken before the old engine is destroyed. The old session's reader
        // threads and timers then see a different number.
        val gen = sessionGen.incrementAndGet()
        stopEngine()
        config = cfg
        serverName = name
        serverIndex = index
        isStarting = true
        isServiceStarting = true
        isRunning = false
        // startForeground comes before the slower steps to meet the deadline that
        // startForegroundService sets.
        startForeground(NOTIF_ID, notification("Подключение..."))
        broadcastState("connecting")
        registerWatchers()
        logEvent("Starting session $gen: $name")
        val json = try { JSONObject(cfg) } catch (e: Exception) { JSONObject() }
        // The marker key picks the engine: _csqtt first, then _cheburnet, else the core. A config
        // that fails to parse becomes an empty object, so it goes to the core.
        val kind = when {
            json.has("_csqtt") -> "csqtt"
            json.has("_cheburnet") -> "cheburnet"
            else -> "core"
        }
        isCsqttActive = kind == "csqtt"
        // A forced tier wins over the config's tier, which defaults to "auto". Every other kind
        // gets "", and runScheduledFollowUp then skips the NSDI probes.
        chebActiveTier = if (kind == "cheburnet") chebForcedTier.ifEmpty { json.optJSONObject("_cheburnet")?.optString("tier", "auto") ?: "auto" } else ""
        // A random suffix from 0 to 999999 gives each session its own socket name, such as
        // "uwu_core_42", so a new engine cannot collide with one still closing.
        val uds = "uwu_${kind}_" + (sessionRandom.get() as java.util.Random).nextInt(1_000_000)
        // The core gets a rebuilt config. CSQTT gets workers (default 16) and transport (default
        // "udp") from the settings. Cheburnet gets its config as it is. Every kind then gets
        // "uds".
        val engineConfig = when (kind) {
            "core" -> buildCoreConfig(json)
            "csqtt" -> json.put("workers", StorageUtils.getSafePrefs(this).getInt("csqtt_workers", 16))
                .put("transport", StorageUtils.getSafePrefs(this).getString("csqtt_turn_transport", "udp"))
            else -> json
        }.put("uds", uds)
        if (kind == "cheburnet") {
            val cheb = json.optJSONObject("_cheburnet")
            tunnelDomain = cheb?.optString("domain")?.ifEmpty { null } ?: "t.tunnel.example"
            // The list is refilled on each Cheburnet start. Other kinds leave old entries in
            // place, but their empty tier keeps the follow-up check from probing them.
            CHEBURNET_NSDI_SERVERS.clear()
            cheb?.optJSONArray("servers")?.let { for (i in 0 until it.length()) CHEBURNET_NSDI_SERVERS.add(it.getString(i)) }
        }
        val proc = try {
            // The engine gets the config file path as its only argument. Merging stderr into
            // stdout lets a single reader see all of its output.
            val file = File(filesDir, "engine_config.json").apply { writeText(engineConfig.toString()) }
            ProcessBuilder(engineBinary(kind), file.path).redirectErrorStream(true).start()
        } catch (e: Exception) {
            logEvent("ERROR: engine did not start: ${e.message}")
            stopVpnInternal(gen, true)
            return
        }
        process = proc
        // These are shared by this session's threads. tunConfigured lets only one TUN be built,
        // and delivered records that the descriptor reached the engine.
        val tunConfigured = AtomicBoolean()
        val tunIp = AtomicReference<String?>()
        val delivered = AtomicBoolean()
        val factory = ServiceThreadFactory(2)
        when (kind) {
            "csqtt" -> {
                factory.newThread { CsqttOutputReader(proc, this, gen, tunConfigured, tunIp, name, index, uds, delivered).invoke() }.start()
                ServiceThreadFactory(3).newThread { CsqttFallbackTunTask(this, gen, tunConfigured, proc, tunIp, name, index, uds, delivered).invoke() }.start()
                ServiceThreadFactory(3).newThread { CsqttDeliveryWatchdog(this, gen, delivered).invoke() }.start()
            }
            "cheburnet" -> {
                factory.newThread { CheburnetOutputReader(proc, this).invoke() }.start()
                // Core and Cheburnet do not wait for an address from the engine; they use CORE_TUN
                // right away. tryConfigureTun then retries the socket until the engine listens.
                factory.newThread { tryConfigureTun(gen, tunConfigured, tunIp, name, index, uds, proc, delivered, CORE_TUN, "cheburnet") }.start()
            }
            else -> {
                // Core output only goes to the log. The loop ends when the stream closes, which is
                // when the process exits or is destroyed.
                factory.newThread { proc.inputStream.bufferedReader().useLines { lines -> lines.forEach { logEvent("Core: $it") } } }.start()
                factory.newThread { tryConfigureTun(gen, tunConfigured, tunIp, name, index, uds, proc, delivered, CORE_TUN, "core") }.start()
            }
        }
        // A 25 s timer tied to this session number, posted on the main handler.
        handler.postDelayed(ServiceActionTask(this, gen, 0), 25_000L)
    }

    /** The engine for a kind: a library in nativeLibraryDir; the setting wellenor.engine points all kinds at one program. */
    private fun engineBinary(kind: String): String =
        System.getProperty("wellenor.engine") ?: File(applicationInfo.nativeLibraryDir, "lib$kind.so").path

    /**
     * Parses "TUNCONF:<ip>:<dns1,dns2>" and, once per session, builds the TUN with it, hands its
     * descriptor to the engine over the local socket udsName and reports the VPN as up.
     */
    fun tryConfigureTun(
        gen: Long, tunConfigured: AtomicBoolean, currentTunIp: AtomicReference<String?>, serverName: String, serverIndex: Int,
        udsName: String, proc: Process, tunDelivered: AtomicBoolean, tunConf: String, source: String,
    ) {
        // A stale session returns without claiming the flag. The compare-and-set lets only the
        // first caller in a session go on.
        if (sessionGen.get() != gen || !tunConfigured.compareAndSet(false, true)) return
        val parts = tunConf.removePrefix("TUNCONF:").trim().split(":", limit = 2)
        val ip = parts[0].trim()
        val dns = parts.getOrElse(1) { "" }.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        logEvent("TUN config from $source: $ip / ${dns.joinToString(",")}")
        val pfd = try {
            val builder = Builder().setSession(serverName.ifEmpty { "VPN" }).setMtu(1500).addAddress(ip, 32).addRoute("0.0.0.0", 0)
            dns.forEach { builder.addDnsServer(it) }
            applyAppRouting(builder)
            // establish returns null when the app has not been prepared as a VPN. The null check
            // below handles that case together with a thrown error.
            builder.establish()
        } catch (e: Exception) {
            logEvent("ERROR: TUN: ${e.message}")
            null
        }
        if (pfd == null) {
            logEvent("ERROR: TUN could not be established")
            stopVpnInternal(gen, true)
            return
        }
        tun = pfd
        currentTunIp.set(ip)
        try {
            // An engine that is still starting refuses the connection: it is tried again for up to 5 s.
            var attempt = 0
            // Up to 50 attempts, 100 ms apart, which is about 5 s. An engine that has already
            // exited ends the wait at once.
            while (!connectAndSend(udsName, pfd)) {
                if (++attempt >= 50 || !proc.isAlive) throw java.io.IOException("the engine does not listen on $udsName")
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            logEvent("ERROR: TUN hand-off to the engine failed: ${e.message}")
            stopVpnInternal(gen, true)
            return
        }
        tunDelivered.set(true)
        // The session counts as connected only after the engine holds the descriptor.
        onConnected(gen, proc)
    }

    /** Sends the descriptor over the local socket name; false when nothing listens there yet. */
    private fun connectAndSend(name: String, pfd: ParcelFileDescriptor): Boolean = LocalSocket().use { socket ->
        try {
            socket.connect(LocalSocketAddress(name))
        } catch (e: java.io.IOException) {
            return false
        }
        socket.setFileDescriptorsForSend(arrayOf(pfd.fileDescriptor))
        socket.outputStream.write(1)
        true
    }

    private fun onConnected(gen: Long, proc: Process) {
        handler.post {
            // This is checked again on the main thread, because the session may have ended or the
            // engine died between the hand-off and this post.
            if (sessionGen.get() != gen || !proc.isAlive) return@post
            isStarting = false
            isServiceStarting = false
            isRunning = true
            isServiceRunning = true
            lastSessionConnectTime = System.currentTimeMillis()
            StorageUtils.getSafePrefs(this).edit().putBoolean("vpn_was_active", true).apply()
            StorageUtils.syncEssentialKeysToDeviceProtectedStorage(this)
            getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notification("Защищено"))
            logEvent("Connected: $serverName")
            broadcastState("connected")
            // The first health check comes 10 s after connecting. After that it repeats every 30
            // s.
            handler.postDelayed(ServiceActionTask(this, gen, 1), 10_000L)
        }
    }

    /** Per-app routing: only the chosen apps through the VPN, or all but them. The app's own engine always bypasses. */
    private fun applyAppRouting(builder: Builder) {
        val prefs = StorageUtils.getSafePrefs(this)
        val packages = prefs.getStringSet("app_routing_packages", emptySet()).orEmpty()
        // The allow-list is used only in "apps" routing with app_routing_mode "vpn_selected" and a
        // non-empty set. Unlisted apps, this one included, then bypass the VPN. An allowed list
        // and a disallowed list cannot be mixed on one Builder.
        if (prefs.getString("routing_mode", "smart") == "apps" && prefs.getString("app_routing_mode", "vpn_selected") == "vpn_selected" && packages.isNotEmpty()) {
            packages.forEach { try { builder.addAllowedApplication(it) } catch (e: Exception) {} }
        } else {
            // In every other case this app is excluded, so the engine's own traffic does not loop
            // back into the TUN. In "apps" mode the listed packages are excluded too. An empty set
            // in vpn_selected mode routes everything but this app.
            builder.addDisallowedApplication(packageName)
            if (prefs.getString("routing_mode", "smart") == "apps") {
                packages.forEach { try { builder.addDisallowedApplication(it) } catch (e: Exception) {} }
            }
        }
    }

    /** The core's config: the server's outbounds, a local HTTP proxy and the routing the settings ask for. */
    fun buildCoreConfig(server: JSONObject): JSONObject {
        val prefs = StorageUtils.getSafePrefs(this)
        val outbounds = server.optJSONArray("outbounds") ?: JSONArray()
        // The routing rules below point at outbounds by tag. The server's first outbound becomes
        // "proxy", and "direct" and "block" are added after it.
        outbounds.optJSONObject(0)?.put("tag", "proxy")
        outbounds.put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
        outbounds.put(JSONObject().put("protocol", "blackhole").put("tag", "block"))
        val rules = JSONArray()
        fun rule(tag: String, domains: List<String>, ips: List<String>) {
            // Lines are trimmed, and blank lines and "#" comment lines are dropped. [" a.com ",
            // "#x", ""] keeps only a.com. An empty list adds no rule.
            val d = domains.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { RemoteSmartRulesManager.normalizeDomain(it) }
            if (d.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("domain", JSONArray(d)).put("outboundTag", tag))
            if (ips.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("ip", JSONArray(ips)).put("outboundTag", tag))
        }
        // Rules are written in the order they are added, so the QUIC block and the direct route
        // for LAN come before the smart or custom rules.
        if (prefs.getBoolean("block_quic", false)) rules.put(JSONObject().put("type", "field").put("network", "udp").put("port", "443").put("outboundTag", "block"))
        if (prefs.getBoolean("bypass_lan", true)) rules.put(JSONObject().put("type", "field").put("ip", JSONArray().put("geoip:private")).put("outboundTag", "direct"))
        var strategy = "IPIfNonMatch"
        // Any other routing mode, such as "apps", adds no domain or IP rules.
        when (prefs.getString("routing_mode", "smart")) {
            "smart" -> {
                val smart = RemoteSmartRulesManager.getRules(this)
                if (smart.domainStrategy.isNotEmpty()) strategy = smart.domainStrategy
                rule("block", smart.blockDomains, smart.blockIps)
                rule("direct", smart.directDomains, smart.directIps)
                rule("proxy", smart.proxyDomains, smart.proxyIps)
            }
            "custom" -> {
                rule("block", prefs.getString("custom_block", "").orEmpty().lines(), emptyList())
                rule("direct", prefs.getString("custom_direct", "").orEmpty().lines(), emptyList())
                rule("proxy", prefs.getString("custom_proxy", "").orEmpty().lines(), emptyList())
            }
        }
        return server.put("inbounds", JSONArray().put(JSONObject().put("tag", "http-in").put("protocol", "http").put("listen", "127.0.0.1").put("port", 10809)))
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", strategy).put("rules", rules))
    }

    /** Ends the session gen (a newer one is left alone); with error the failover may take the next server. */
    fun stopVpnInternal(gen: Long, error: Boolean) {
        // A stale call is dropped before posting. The same check is repeated on the main thread,
        // because a new session may begin in between.
        if (sessionGen.get() != gen) return
        handler.post {
            if (sessionGen.get() != gen) return@post
            val wasRunning = isRunning
            // Failover needs an error, a session that had connected, auto_failover_enabled (on by
            // default) and a next server. The new session then replaces this one, and teardown is
            // skipped.
            if (error && wasRunning && StorageUtils.getSafePrefs(this).getBoolean("auto_failover_enabled", true) && switchToNextServer("auto_failover")) return@post
            sessionGen.incrementAndGet()
            stopEngine()
            unregisterWatchers()
            isStarting = false
            isRunning = false
            isCsqttActive = false
            isServiceRunning = false
            isServiceStarting = false
            // Only a stop without an error clears vpn_was_active. After an error it stays true.
            if (!error) StorageUtils.getSafePrefs(this).edit().putBoolean("vpn_was_active", false).apply()
            logEvent(if (error) "Session ended with an error" else "Disconnected")
            broadcastState("disconnected")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Takes the server after the current one in the cached list; false when there is none. */
    private fun switchToNextServer(state: String): Boolean {
        val list = try { JSONArray(StorageUtils.getSafePrefs(this).getString("cached_servers_json", "[]")) } catch (e: Exception) { JSONArray() }
        // With fewer than two servers there is no other server to move to.
        if (list.length() < 2) return false
        var pos = 0
        // The last entry with a matching index wins. If none matches, pos stays 0 and the next
        // server is entry 1. With 3 servers and pos 2, (2 + 1) % 3 = 0 wraps to the first.
        for (i in 0 until list.length()) if (list.getJSONObject(i).optInt("index") == serverIndex) pos = i
        val next = list.getJSONObject((pos + 1) % list.length())
        // The choice is stored so the tile and later starts use the new server.
        StorageUtils.getSafePrefs(this).edit().putString("active_config_json", next.getString("rawConfigJson"))
            .putInt("selected_server_index", next.optInt("index")).putString("selected_server_name", next.optString("name")).apply()
        serverName = next.optString("name")
        broadcastState(state)
        startSession(next.getString("rawConfigJson"), next.optString("name"), next.optInt("index"))
        return true
    }

    /** After a network handover: restart the engine on the new network, keeping the session's server. */
    fun performInFlightCoreRefresh() {
        handler.post {
            // This only runs while connected. startSession brings a new session number, so the old
            // engine's timers and readers stop acting.
            if (isRunning && config.isNotEmpty()) {
                logEvent("Refreshing the engine after a network change")
                startSession(config, serverName, serverIndex)
            }
        }
    }

    fun getActivePhysicalNetwork(cm: ConnectivityManager?): Network? {
        cm ?: return null
        // Only a network with internet that is not a VPN counts, which leaves this service's own
        // TUN out. If the active network fails that test, the first matching network is used, or
        // null.
        fun physical(n: Network?) = n != null && cm.getNetworkCapabilities(n)?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } == true
        val active = cm.activeNetwork
        return if (physical(active)) active else cm.allNetworks.firstOrNull { physical(it) }
    }

    private fun registerWatchers() {
        // The null checks keep repeated startSession calls from registering a second receiver or
        // callback.
        if (screenReceiver == null) {
            val receiver = ScreenStateReceiver(this)
            registerReceiver(receiver, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            })
            screenReceiver = receiver
        }
        if (networkCallback == null) {
            val callback = UnderlyingNetworkCallback(this, Ref.ObjectRef(), Ref.ObjectRef(), Ref.LongRef())
            try {
                connectivityManager?.registerNetworkCallback(
                    NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
                networkCallback = callback
            } catch (e: Exception) {
                logEvent("Network callback not registered: ${e.message}")
            }
        }
    }

    private fun unregisterWatchers() {
        screenReceiver?.let { try { unregisterReceiver(it) } catch (e: Exception) {} }
        screenReceiver = null
        // Failures here are swallowed, so the rest of teardown still runs.
        networkCallback?.let { try { connectivityManager?.unregisterNetworkCallback(it) } catch (e: Exception) {} }
        networkCallback = null
    }

    private fun stopEngine() {
        // The process is destroyed before the TUN is closed. Both fields are cleared, so a second
        // call does nothing.
        process?.destroy()
        process = null
        try { tun?.close() } catch (e: Exception) {}
        tun = null
    }
}
