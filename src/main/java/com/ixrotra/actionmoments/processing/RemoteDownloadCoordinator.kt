/*
 * Tracks two download phases for remote camera video as Compose snapshot state that a UI can
 * observe: a cache copy driven by the caller, and a prefetch of the original MP4 run as a
 * coroutine. The caller reports cache progress through beginCachePhase, recordCacheProgress and
 * endCachePhase. launchPrefetch starts a job whose progress callback feeds recordPrefetchProgress.
 * Both phases share one speed sampler, and starting either phase resets it. A prefetch request can
 * be queued and started later. resolveExportUri then reads cachedUri, the job and remoteUrl to
 * pick an export source.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.logLrvExperimentTiming
import com.ixrotra.actionmoments.util.FileLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Manages the in-camera -> phone cache download progress and the background
 * original-MP4 prefetch. Owns the progress / speed state, the prefetch job,
 * the pending queued-prefetch request, and resolving the best available
 * export URI.
 */
class RemoteDownloadCoordinator {
    var cachedUri by mutableStateOf<Uri?>(null)
        private set
    var remoteUrl by mutableStateOf<Uri?>(null)
        private set
    var prefetchActive by mutableStateOf(false)
        private set
    var prefetchFraction by mutableStateOf<Float?>(null)
        private set
    var cacheDownloadFraction by mutableStateOf<Float?>(null)
        private set
    var cacheTotalBytes by mutableStateOf<Long?>(null)
        private set
    var cacheMediaTypeLabel by mutableStateOf<String?>(null)
        private set
    var prefetchTotalBytes by mutableStateOf<Long?>(null)
        private set
    var prefetchMediaTypeLabel by mutableStateOf<String?>(null)
        private set
    var bytesPerSecond by mutableStateOf<Long?>(null)
        private set

    /**
     * Set only by launchPrefetch and cleared only by resetPrefetch, so a finished job still counts
     * here until a reset, and launchQueuedPrefetchIfNeeded stays blocked until then.
     */
    private var prefetchJob: Job? = null
    private var queuedPrefetch: QueuedPrefetchRequest? = null
    /**
     * A value of -1 means no baseline sample exists yet, and 0 in sampleAtMs means the same;
     * recordSpeedSample treats either as a reason to take a fresh baseline.
     */
    private var sampleBytes by mutableLongStateOf(-1L)
    private var sampleAtMs by mutableLongStateOf(0L)

    val hasPrefetchJob: Boolean get() = prefetchJob != null

    /**
     * Clears only prefetch state; cache-phase fields and the speed sampler are left as they are.
     */
    fun resetPrefetch() {
        prefetchJob?.cancel()
        prefetchJob = null
        queuedPrefetch = null
        cachedUri = null
        remoteUrl = null
        prefetchActive = false
        prefetchFraction = null
        prefetchTotalBytes = null
        prefetchMediaTypeLabel = null
    }

    fun beginCachePhase(mediaTypeLabel: String? = null) {
        bytesPerSecond = null
        sampleBytes = -1L
        sampleAtMs = 0L
        cacheDownloadFraction = 0f
        cacheTotalBytes = null
        cacheMediaTypeLabel = mediaTypeLabel
    }

    fun endCachePhase() {
        bytesPerSecond = null
        cacheDownloadFraction = null
        cacheTotalBytes = null
        cacheMediaTypeLabel = null
    }

    fun recordCacheProgress(bytesCopied: Long, totalBytes: Long?, fraction: Float?) {
        // A null or non-positive total becomes null, replacing any earlier total, unlike the
        // prefetch path, which keeps the last known total.
        cacheTotalBytes = totalBytes?.takeIf { it > 0L }
        // A null fraction keeps the previous value, and out-of-range input is clamped, so 1.2 is
        // stored as 1.0.
        fraction?.let { cacheDownloadFraction = it.coerceIn(0f, 1f) }
        recordSpeedSample(bytesCopied)
    }

    fun recordPrefetchProgress(bytesCopied: Long, totalBytes: Long?, fraction: Float?) {
        prefetchTotalBytes = totalBytes?.takeIf { it > 0L } ?: prefetchTotalBytes
        fraction?.let { prefetchFraction = it.coerceIn(0f, 1f) }
        recordSpeedSample(bytesCopied)
    }

    // Updates bytesPerSecond from samples taken at least 600 ms apart.
    private fun recordSpeedSample(bytesCopied: Long) {
        val now = System.currentTimeMillis()
        // The first call after a reset only stores a baseline and does not produce a speed.
        if (sampleBytes >= 0L && sampleAtMs != 0L) {
            val deltaBytes = bytesCopied - sampleBytes
            val deltaMs = now - sampleAtMs
            // Example: a baseline of 1,000,000 bytes, then 2,500,000 bytes 750 ms later, gives
            // 1,500,000 × 1000 / 750 = 2,000,000 B/s. Samples closer than 600 ms, or with a byte
            // count below the baseline, are ignored without moving the baseline.
            if (deltaMs >= 600L && deltaBytes >= 0L) {
                val instantaneous = deltaBytes * 1000L / deltaMs
                bytesPerSecond = instantaneous
                sampleBytes = bytesCopied
                sampleAtMs = now
            }
        } else {
            sampleBytes = bytesCopied
            sampleAtMs = now
        }
    }

    /**
     * Stores a background original-MP4 prefetch request. It is started by
     * [launchQueuedPrefetchIfNeeded] once nothing is cached and no prefetch
     * is running.
     */
    fun queuePrefetch(
        currentSsid: String?,
        pendingGoProSsid: String?,
        originalDownloadUrl: String,
        originalDisplayName: String,
        originalFileSizeBytes: Long? = null,
        protectedCacheFileNames: Set<String> = emptySet(),
        logTag: String
    ) {
        // Set right away so resolveExportUri can return the remote URL even before the queued
        // prefetch runs.
        remoteUrl = Uri.parse(originalDownloadUrl)
        // Only one request is held; a later call replaces an earlier one that has not been
        // started.
        queuedPrefetch = QueuedPrefetchRequest(
            currentSsid = currentSsid,
            pendingGoProSsid = pendingGoProSsid,
            originalDownloadUrl = originalDownloadUrl,
            originalDisplayName = originalDisplayName,
            originalFileSizeBytes = originalFileSizeBytes,
            protectedCacheFileNames = protectedCacheFileNames,
            logTag = logTag
        )
    }

    fun launchQueuedPrefetchIfNeeded(
        scope: CoroutineScope,
        brandRouter: RemoteCameraBrandRouter
    ) {
        // Skips when a file is already cached, a prefetch is running, or any job object is still
        // held, even a finished one.
        if (cachedUri != null || prefetchActive || prefetchJob != null) return
        val request = queuedPrefetch ?: return
        // Cleared before launching so each queued request starts at most once.
        queuedPrefetch = null
        launchPrefetch(
            scope = scope,
            brandRouter = brandRouter,
            currentSsid = request.currentSsid,
            pendingGoProSsid = request.pendingGoProSsid,
            originalDownloadUrl = request.originalDownloadUrl,
            originalDisplayName = request.originalDisplayName,
            originalFileSizeBytes = request.originalFileSizeBytes,
            protectedCacheFileNames = request.protectedCacheFileNames,
            logTag = request.logTag
        )
    }

    fun launchPrefetch(
        scope: CoroutineScope,
        brandRouter: RemoteCameraBrandRouter,
        currentSsid: String?,
        pendingGoProSsid: String?,
        originalDownloadUrl: String,
        originalDisplayName: String,
        originalFileSizeBytes: Long? = null,
        protectedCacheFileNames: Set<String> = emptySet(),
        logTag: String
    ) {
        remoteUrl = Uri.parse(originalDownloadUrl)
        // The download URL doubles as the item id.
        val originalItem = CameraVideoItem(
            id = originalDownloadUrl,
            displayName = originalDisplayName,
            downloadUrl = originalDownloadUrl,
            fileSizeBytes = originalFileSizeBytes
        )
        // Set synchronously before the coroutine starts, so resolveExportUri sees an active
        // prefetch as soon as this returns.
        prefetchActive = true
        prefetchFraction = 0f
        prefetchTotalBytes = originalFileSizeBytes?.takeIf { it > 0L }
        prefetchMediaTypeLabel = "MP4"
        // Resets the shared speed baseline so bytes left over from the cache phase do not skew the
        // prefetch speed.
        sampleBytes = -1L
        sampleAtMs = 0L
        prefetchJob = scope.launch {
            val prefetchStartedAt = System.nanoTime()
            // runCatching also catches CancellationException, which is why the failure branch
            // checks for it separately.
            runCatching {
                brandRouter.prepareVideoForAnalysis(
                    currentSsid = currentSsid,
                    pendingGoProWifiSsid = pendingGoProSsid,
                    item = originalItem,
                    protectedFileNames = protectedCacheFileNames,
                    onProgress = { progress ->
                        recordPrefetchProgress(progress.bytesCopied, progress.totalBytes, progress.fraction)
                    }
                )
            }.onSuccess { analysis ->
                cachedUri = analysis.uri
                // Forced to complete even if the last progress callback reported less.
                prefetchFraction = 1f
                logLrvExperimentTiming(
                    label = "prefetch-original",
                    displayName = originalItem.displayName,
                    elapsedMs = (System.nanoTime() - prefetchStartedAt) / 1_000_000L,
                    extra = "fileSizeBytes=${analysis.fileSizeBytes} reused=${analysis.reusedExisting}"
                )
            }.onFailure { error ->
                if (error is CancellationException) {
                    // If this job was cancelled, ensureActive throws, so the lines that reset the
                    // active flag and speed are skipped. If the coroutine is still active, the
                    // return leaves only the lambda, and that reset still runs.
                    ensureActive()
                    return@onFailure
                }
                Log.w(logTag, "original prefetch failed", error)
                FileLog.w(logTag, "original prefetch failed", error)
            }
            // Reached after success or an ordinary failure, which lets resolveExportUri and
            // launchQueuedPrefetchIfNeeded treat the prefetch as over.
            prefetchActive = false
            bytesPerSecond = null
        }
    }

    /**
     * Works out the URI to export from: the cached file if ready, otherwise
     * waits for a running original prefetch and uses its result, otherwise
     * the remote URL, and finally [fallback].
     *
     * [onWaitingForPrefetch] lets the caller update UI state before the
     * actual wait starts.
     */
    suspend fun resolveExportUri(
        fallback: Uri,
        onWaitingForPrefetch: () -> Unit
    ): Uri {
        // Fast path: a completed prefetch wins without waiting.
        cachedUri?.let { return it }
        val job = prefetchJob
        // Waits only when a job exists and is still marked active; a job that has finished or
        // failed falls straight through to the checks below.
        if (job != null && prefetchActive) {
            onWaitingForPrefetch()
            // On success the job has set cachedUri before finishing, so the second check below
            // picks it up.
            runCatching { job.join() }
        }
        cachedUri?.let { return it }
        // After a failed prefetch, or when none ran, the remote URL set by queuePrefetch or
        // launchPrefetch is used before the caller's fallback.
        return remoteUrl ?: fallback
    }

    fun debugSnapshot(): String =
        "prefetchJob=${prefetchJob != null} cached=${cachedUri != null} active=$prefetchActive fraction=$prefetchFraction"

    /**
     * Holds launchPrefetch's arguments except the scope and brand router, which are supplied by
     * whoever calls launchQueuedPrefetchIfNeeded.
     */
    private data class QueuedPrefetchRequest(
        val currentSsid: String?,
        val pendingGoProSsid: String?,
        val originalDownloadUrl: String,
        val originalDisplayName: String,
        val originalFileSizeBytes: Long?,
        val protectedCacheFileNames: Set<String>,
        val logTag: String
    )
}
