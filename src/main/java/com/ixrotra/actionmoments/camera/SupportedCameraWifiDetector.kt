/*
 * Turns the device's Wi‑Fi state into a camera-oriented summary. It reads the connected SSID and
 * the recent scan results, and sorts SSIDs into directly supported cameras, export-only cameras or
 * neither. Names the caller has remembered always count as directly supported.
 * awaitScanResultsUpdate can be called before scan, so that scan reads results the system has just
 * delivered. SSID text passes through sanitizeSsid before any name check.
 */
package com.ixrotra.actionmoments.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * 把附近的 Wi‑Fi 扫描结果整理成摘要，并识别其中的相机热点。
 */
object SupportedCameraWifiDetector {
    /** 系统可能返回较早的扫描结果，这里只接受近期结果，避免把旧的热点误判为附近的相机。 */
    private const val MAX_SCAN_RESULT_AGE_MS = 20_000L
    /**
     * Prefixes only count when the lowercased SSID also ends in ".osc". For example, "ONE X2
     * AB12.OSC" becomes "one x2 ab12.osc" and matches the "one " prefix.
     */
    private val INSTA360_OSC_PREFIXES = listOf("one ", "go ", "ace ", "link ", "x", "r", "rs")

    /**
     * Suspends until the next scan-results broadcast arrives or timeoutMs passes. It returns the
     * broadcast's EXTRA_RESULTS_UPDATED value, and true when that extra is absent. It returns
     * false on timeout, when the receiver cannot be registered, or when a requested scan is
     * refused.
     */
    suspend fun awaitScanResultsUpdate(
        context: Context,
        timeoutMs: Long = 4_000L,
        requestFreshScan: Boolean = true
    ): Boolean {
        // The receiver is registered on this context and unregistered from it on every path, so
        // the same context must be used throughout.
        val appContext = context.applicationContext

        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { continuation ->
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(contextInner: Context?, intent: Intent?) {
                        // Unregistering on the first broadcast makes the receiver one-shot.
                        // runCatching absorbs the error if cancellation has already removed it,
                        // and the isActive check stops a resume after a timeout.
                        runCatching { appContext.unregisterReceiver(this) }
                        if (continuation.isActive) {
                            continuation.resume(intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true) != false)
                        }
                    }
                }
                val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                // From API 33 the not-exported flag is passed. Any exception during registration
                // ends the wait with false.
                val registered = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        @Suppress("DEPRECATION")
                        appContext.registerReceiver(receiver, filter)
                    }
                }.isSuccess
                if (!registered) {
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                    return@suspendCancellableCoroutine
                }

                // The receiver is registered before the scan is requested, so a broadcast that
                // arrives quickly is not missed. With requestFreshScan false, the method simply
                // waits for whatever scan the system delivers next.
                if (requestFreshScan && !requestScan(appContext)) {
                    runCatching { appContext.unregisterReceiver(receiver) }
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                    return@suspendCancellableCoroutine
                }

                // withTimeoutOrNull cancels this coroutine on timeout, and this handler removes
                // the receiver. The null result then becomes false.
                continuation.invokeOnCancellation {
                    runCatching { appContext.unregisterReceiver(receiver) }
                }
            }
        } ?: false
    }

    /**
     * Returns false if there is no WifiManager or if startScan throws. Otherwise it returns the
     * system's answer.
     */
    fun requestScan(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java) ?: return false
        return runCatching { wifiManager.startScan() }.getOrDefault(false)
    }

    fun currentConnectedSsid(context: Context): String? {
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java) ?: return null
        return readCurrentSsid(wifiManager)
    }

    /**
     * If there is no WifiManager, it returns a default summary. The knowledge store is still read
     * first.
     */
    fun scan(context: Context): CameraWifiScanSummary {
        val knowledgeStore = CameraConnectionKnowledgeStore(context)
        val knownDirectSsids = knowledgeStore.getKnownDirectSsids()
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
            ?: return CameraWifiScanSummary()

        val currentSsid = readCurrentSsid(wifiManager)
        val nearbyResults = readNearbyResults(wifiManager)
        // This distinct compares case-sensitively. Camera targets, by contrast, are de-duplicated
        // ignoring case.
        val nearbySsids = nearbyResults
            .mapNotNull { sanitizeSsid(it.SSID) }
            .distinct()
        val currentCameraWifiKind = classifySsid(currentSsid, knownDirectSsids)
        val nearbyCameraTargets = buildNearbyCameraTargets(
            nearbyResults = nearbyResults,
            knownDirectSsids = knownDirectSsids,
            knowledgeStore = knowledgeStore
        )
        // Picks the first nearby target, in scan-result order, whose SSID equals a remembered
        // direct SSID ignoring case.
        val rememberedCameraTarget = nearbyCameraTargets.firstOrNull { target ->
            knownDirectSsids.any { knownSsid -> knownSsid.equals(target.ssid, ignoreCase = true) }
        }

        // firstDetectedDirectSsid is the first camera target. firstDetectedExportSsid is the first
        // distinct nearby SSID classified as export-only.
        return CameraWifiScanSummary(
            currentKind = currentCameraWifiKind,
            currentSsid = currentSsid,
            rememberedCameraSsid = rememberedCameraTarget?.ssid,
            rememberedCameraBssid = rememberedCameraTarget?.bssid,
            nearbyWifiCount = nearbySsids.size,
            nearbySsids = nearbySsids,
            nearbyCameraTargets = nearbyCameraTargets,
            firstDetectedDirectSsid = nearbyCameraTargets.firstOrNull()?.ssid,
            firstDetectedExportSsid = nearbySsids.firstOrNull { ssid ->
                classifySsid(ssid, knownDirectSsids) == CameraWifiKind.UNSUPPORTED_EXPORT_ONLY
            }
        )
    }

    /**
     * The checks run in a fixed order: a blank name gives null, the remembered list wins next,
     * then brand tests. For example, "DJI_Action" is export-only unless it was remembered, in
     * which case it is direct.
     */
    internal fun classifySsid(
        ssid: String?,
        knownDirectSsids: Set<String> = emptySet()
    ): CameraWifiKind? {
        val cleaned = sanitizeSsid(ssid).orEmpty()
        if (cleaned.isBlank()) {
            return null
        }

        if (knownDirectSsids.any { it.equals(cleaned, ignoreCase = true) }) {
            return CameraWifiKind.DIRECT_SUPPORTED
        }

        val lower = cleaned.lowercase()
        return when {
            isInsta360Ssid(cleaned) || isGoProSsid(cleaned) -> CameraWifiKind.DIRECT_SUPPORTED
            lower.contains("osmoaction") || lower.contains("dji") -> CameraWifiKind.UNSUPPORTED_EXPORT_ONLY
            else -> null
        }
    }

    internal fun isInsta360Ssid(ssid: String?): Boolean {
        val cleaned = sanitizeSsid(ssid).orEmpty()
        val lower = cleaned.lowercase()
        return lower.contains("insta360") || (
            lower.endsWith(".osc") && INSTA360_OSC_PREFIXES.any { lower.startsWith(it) }
        )
    }

    /**
     * Matches "gopro" or "hero" anywhere. An SSID starting with "gp" also matches if it has at
     * least six characters and a digit, so "GP12ab" matches but "GP12" does not.
     */
    internal fun isGoProSsid(ssid: String?): Boolean {
        val cleaned = sanitizeSsid(ssid).orEmpty()
        val lower = cleaned.lowercase()
        return lower.contains("gopro") || lower.contains("hero") || (
            lower.startsWith("gp") && lower.length >= 6 && lower.any(Char::isDigit)
        )
    }

    /**
     * A non-blank remembered name wins. Otherwise a brand label is used, falling back to the
     * cleaned SSID. The result is null only when the SSID cleans to nothing and no name is
     * remembered.
     */
    internal fun cameraDisplayName(
        ssid: String?,
        rememberedName: String? = null
    ): String? {
        rememberedName?.takeIf { it.isNotBlank() }?.let { return it }
        val cleaned = sanitizeSsid(ssid) ?: return null
        val lower = cleaned.lowercase()
        return when {
            isInsta360Ssid(cleaned) -> "Insta360"
            isGoProSsid(cleaned) -> "GoPro"
            "osmoaction" in lower || "dji" in lower -> "DJI"
            else -> cleaned
        }
    }

    private fun readCurrentSsid(wifiManager: WifiManager): String? {
        // An exception from connectionInfo yields null, and sanitizeSsid turns the placeholder
        // SSID into null as well.
        return sanitizeSsid(runCatching { wifiManager.connectionInfo?.ssid }.getOrNull())
    }

    private fun readNearbyResults(wifiManager: WifiManager): List<ScanResult> {
        // A failure to read results gives an empty list. Surviving entries are then filtered by
        // age.
        return runCatching { wifiManager.scanResults ?: emptyList() }
            .getOrDefault(emptyList())
            .filter(::isRecentEnough)
    }

    private fun buildNearbyCameraTargets(
        nearbyResults: List<ScanResult>,
        knownDirectSsids: Set<String>,
        knowledgeStore: CameraConnectionKnowledgeStore
    ): List<NearbyCameraTarget> {
        // The insertion-ordered map keeps scan order, keyed by lowercased SSID. The first result
        // per SSID supplies the BSSID and security flag, and later duplicates are skipped.
        val ordered = linkedMapOf<String, NearbyCameraTarget>()
        nearbyResults.forEach { result ->
            val ssid = sanitizeSsid(result.SSID) ?: return@forEach
            if (classifySsid(ssid, knownDirectSsids) != CameraWifiKind.DIRECT_SUPPORTED) {
                return@forEach
            }

            val key = ssid.lowercase()
            if (ordered.containsKey(key)) {
                return@forEach
            }

            // A blank BSSID is stored as null.
            val bssid = result.BSSID.orEmpty().takeIf { it.isNotBlank() }
            val rememberedName = knowledgeStore.findBySsid(ssid)?.cameraDisplayName
            ordered[key] = NearbyCameraTarget(
                ssid = ssid,
                bssid = bssid,
                cameraDisplayName = cameraDisplayName(ssid, rememberedName = rememberedName) ?: ssid,
                isSecure = isSecureNetwork(result)
            )
        }
        return ordered.values.toList()
    }

    private fun isSecureNetwork(result: ScanResult): Boolean {
        // The network counts as secure if any marker appears in the uppercased capabilities text.
        // Otherwise it is treated as open.
        val capabilities = result.capabilities.orEmpty().uppercase()
        val securityMarkers = listOf("WEP", "PSK", "SAE", "EAP", "WAPI")
        return securityMarkers.any { marker -> marker in capabilities }
    }

    private fun sanitizeSsid(raw: String?): String? {
        // Whitespace is trimmed before quotes, so "\"GoPro 12\"" becomes GoPro 12. Spaces inside
        // the quotes stay.
        val cleaned = raw.orEmpty().trim().trim('"')
        return cleaned.takeIf { it.isNotBlank() && !it.equals("<unknown ssid>", ignoreCase = true) }
    }

    private fun isRecentEnough(result: ScanResult): Boolean {
        val scanTimestampMicros = result.timestamp
        // A non-positive timestamp cannot be aged, so it is kept.
        if (scanTimestampMicros <= 0L) {
            return true
        }

        val nowMicros = SystemClock.elapsedRealtimeNanos() / 1000L
        // The timestamp is microseconds since boot. With now at 100,000,000 µs and a timestamp of
        // 75,000,000 µs, the age is 25,000 ms, which exceeds the limit, so the result is dropped.
        // A timestamp later than now is clamped to age zero.
        val ageMs = ((nowMicros - result.timestamp).coerceAtLeast(0L)) / 1000L
        return ageMs <= MAX_SCAN_RESULT_AGE_MS
    }
}
