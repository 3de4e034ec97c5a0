/*
 * Keeps one process-wide copy of routing rules, which are domains and IPs grouped as direct, proxy
 * and block. The rules are downloaded as JSON and cached in a file under the app's files
 * directory. getRules serves the in-memory copy and loads it from that file on first use.
 * syncAsync downloads on a single background thread and replaces both copies only when the body's
 * SHA-256 differs from the recorded hash and its version is at least 1. Memory fields are guarded
 * by the object's monitor and the file by fileLock; where both are held, fileLock is always taken
 * first.
 */
package ru.wellenor.vpn.util

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object RemoteSmartRulesManager {
    private const val TAG = "RemoteSmartRules"
    private const val RULES_URL = "https://rules.example/dl/smart_rules.json"
    private const val CACHE_FILE_NAME = "smart_rules.json"
    private val client by lazy { OkHttpClient() }
    @Volatile private var cachedRules: SmartRulesData? = null
    private val isSyncing = AtomicBoolean(false)
    private val fileLock = Any()
    private val syncExecutor = Executors.newSingleThreadExecutor()
    /**
     * Hash of the raw JSON behind cachedRules, compared with each download so unchanged bodies are
     * skipped.
     */
    @Volatile private var cachedHash: String = ""

    /**
     * Normalize a raw domain string: add "domain:" prefix unless it already has a rule prefix,
     * is an IPv4 address/CIDR or otherwise contains ":" without spaces.
     */
    fun normalizeDomain(raw: String): String {
        val v = raw.trim()
        if (v.isEmpty()) return ""
        val lower = v.lowercase(Locale.ROOT)
        // The prefix check ignores case, but the result keeps the input's case: "GeoSite:cn" is
        // returned as is, while "Example.com" becomes "domain:Example.com". Since && binds tighter
        // than ||, the last clause passes any colon-containing value without spaces, such as
        // "::1".
        if (lower.startsWith("geosite:") || lower.startsWith("domain:") || lower.startsWith("full:") ||
            lower.startsWith("regexp:") || lower.startsWith("keyword:") || lower.startsWith("geoip:") ||
            Regex("^\\d{1,3}(\\.\\d{1,3}){3}(/\\d+)?$").matches(v) || v.contains(":") && !v.contains(" ")
        ) {
            return v
        }
        return "domain:$v"
    }

    fun getRules(context: Context): SmartRulesData {
        // The disk read runs outside the monitor, so two first callers may both read the file, but
        // only the first result is stored and both return it.
        synchronized(this) { cachedRules }?.let { return it }
        val loaded = loadFromDisk(context)
        synchronized(this) {
            if (cachedRules == null) {
                cachedRules = loaded
            }
            return cachedRules!!
        }
    }

    fun syncAsync(context: Context, callback: ((Boolean) -> Unit)? = null) {
        // While a sync is queued or running, a new call reports false at once on the caller's
        // thread; otherwise the callback runs on the sync thread.
        if (!isSyncing.compareAndSet(false, true)) {
            callback?.invoke(false)
            return
        }
        syncExecutor.execute {
            try {
                val updated = syncInternal(context)
                callback?.invoke(updated)
            } catch (e: Exception) {
                Log.w(TAG, "Error during smart rules sync", e)
                callback?.invoke(false)
            } finally {
                // Cleared in finally so every outcome lets the next call start a sync.
                isSyncing.set(false)
            }
        }
    }

    private fun loadFromDisk(context: Context): SmartRulesData = synchronized(fileLock) {
        try {
            val file = File(context.filesDir, CACHE_FILE_NAME)
            // A missing file or any read or parse error yields an empty SmartRulesData with
            // version 0.
            if (!file.exists()) {
                return@synchronized SmartRulesData()
            }
            val raw = file.readText()
            val fileHash = sha256(raw)
            val parsed = parseJson(raw)
            // Stores the file's hash only when no hash is recorded yet, so a hash set by a
            // finished sync is kept.
            synchronized(this) {
                if (cachedHash.isEmpty()) {
                    cachedHash = fileHash
                }
            }
            parsed
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load cached smart rules", e)
            SmartRulesData()
        }
    }

    private fun syncInternal(context: Context): Boolean {
        return try {
            val request = Request.Builder()
                .url(RULES_URL)
                .header("User-Agent", "ExampleVpn-Android-Client")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "HTTP error fetching smart rules: ${response.code}")
                    return false
                }
                val body = response.body ?: return false
                val raw = body.string()
                if (raw.isBlank()) {
                    return false
                }
                val newHash = sha256(raw)
                // Loads the disk copy first so cachedHash describes the stored file; otherwise the
                // first sync after start would rewrite an identical file.
                if (synchronized(this) { cachedRules == null }) getRules(context)
                val hashChanged = synchronized(this) { newHash != cachedHash || cachedRules == null }
                if (!hashChanged) {
                    return false
                }
                val parsed = parseJson(raw)
                // A missing or non-positive version is refused, leaving the old file and cache in
                // place.
                if (parsed.version < 1) {
                    Log.w(TAG, "Invalid smart rules version: ${parsed.version}")
                    return false
                }
                // Write to a temp file and swap it in, keeping a backup until the swap succeeds.
                synchronized(fileLock) {
                    val target = File(context.filesDir, CACHE_FILE_NAME)
                    val tmp = File(context.filesDir, "$CACHE_FILE_NAME.tmp")
                    val backup = File(context.filesDir, "$CACHE_FILE_NAME.bak")
                    try {
                        tmp.writeText(raw)
                        if (target.exists()) {
                            if (backup.exists()) backup.delete()
                            target.renameTo(backup)
                        }
                        // On a failed rename the backup is restored only if no target exists, and
                        // the cache keeps the old rules.
                        if (!tmp.renameTo(target)) {
                            if (backup.exists() && !target.exists()) {
                                backup.renameTo(target)
                            }
                            return false
                        }
                        if (backup.exists()) backup.delete()
                        // Memory changes only after the new file is in place, so cache and file
                        // stay matched.
                        synchronized(this) {
                            cachedRules = parsed
                            cachedHash = newHash
                        }
                        true
                    } finally {
                        runCatching { if (tmp.exists()) tmp.delete() }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to sync remote smart rules", e)
            false
        }
    }

    private fun sha256(data: String): String {
        // Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 64
        // characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(data.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun parseJson(raw: String): SmartRulesData {
        // JSONObject throws on malformed text, which both callers catch; absent fields take
        // defaults, so a missing version gives 0.
        val json = JSONObject(raw)
        return SmartRulesData(
            version = json.optInt("version", 0),
            updatedAt = json.optString("updated_at", ""),
            domainStrategy = json.optString("domain_strategy", ""),
            directDomains = parseArray(json, "direct", "domains"),
            directIps = parseArray(json, "direct", "ips"),
            proxyDomains = parseArray(json, "proxy", "domains"),
            proxyIps = parseArray(json, "proxy", "ips"),
            blockDomains = parseArray(json, "block", "domains"),
            blockIps = parseArray(json, "block", "ips"),
            csqttHashes = parseHashesArray(json),
        )
    }

    /**
     * Filters like parseArray, but reads a top-level array.
     */
    private fun parseHashesArray(json: JSONObject?): List<String> {
        val arr = json?.optJSONArray("csqtt_hashes") ?: return emptyList()
        val list = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i, "").trim()
            if (v.isNotEmpty() && !v.startsWith("#")) {
                list += v
            }
        }
        return list
    }

    /**
     * Reads json[section][key], trimming entries and dropping blanks and those starting with "#":
     * ["  a.com ", "#note", ""] yields ["a.com"]. A missing section or key gives an empty list.
     */
    private fun parseArray(json: JSONObject?, section: String, key: String): List<String> {
        val sectionObj = json?.optJSONObject(section) ?: return emptyList()
        val arr = sectionObj.optJSONArray(key) ?: return emptyList()
        val list = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i, "").trim()
            if (v.isNotEmpty() && !v.startsWith("#")) {
                list += v
            }
        }
        return list
    }
}
