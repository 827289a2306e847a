/*
 * Each progress report is checked against the current scan request id first, then recorded with
 * the download coordinator, then turned into scan progress and, once a cache file exists, a
 * preview request. The class is itself a suspend (RemoteDownloadProgress) -> Unit, so invoke hands
 * straight to handleProgress. It reads and writes the caller's scan id, progress and scanning
 * state holders.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.core.net.toUri

import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteDownloadProgress
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController

import kotlinx.coroutines.CoroutineScope

/**
 * Handles remote download progress: maps cache progress onto the first 60% of scan progress
 * and captures sampling previews from the partially cached file.
 */
internal class CameraDownloadProgressHandler(
    private val requestId: Long,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val originalRemoteItem: CameraVideoItem,
    private val samplingPreview: SamplingPreviewController,
    private val sessionScope: CoroutineScope,
    private val activity: MainActivity,
    private val originalDownloadUrl: String,
    private val scanRequestIdState: MutableState<Long>,
    private val scanProgressState: MutableState<Float?>,
    private val scanningState: MutableState<Boolean>,
) : suspend (RemoteDownloadProgress) -> Unit {

    private suspend fun handleProgress(progress: RemoteDownloadProgress) {
        // Reports from a scan that is no longer current are dropped before any state is touched,
        // so an older download cannot overwrite the newer scan's progress.
        if (scanRequestIdState.value != requestId) return
        downloadCoordinator.recordCacheProgress(progress.bytesCopied, progress.totalBytes, progress.fraction)
        val fraction = progress.fraction
        // A null fraction leaves scan progress at its last value.
        if (fraction != null) {
            // Example: 0.5 gives 0.30, and an out-of-range 1.2 is clamped to 1 and gives 0.60.
            val downloadFraction = (fraction.coerceIn(0f, 1f) * 0.60f).coerceIn(0f, 0.60f)
            scanProgressState.value = downloadFraction
        }
        val cacheUri = progress.localCacheUri
        if (cacheUri != null) {
            val totalDurationMs = originalRemoteItem.durationMs
            val previewCenterMs: Long
            // With durationMs 10000 and fraction 0.25 the centre is 2500 ms. An unknown or
            // non-positive duration gives 0, and so does a null fraction.
            if (totalDurationMs != null && totalDurationMs > 0) {
                val progressFraction = (progress.fraction ?: 0.0f)
                val clampedProgressFraction = progressFraction.coerceIn(0.0f, 1.0f)
                val previewMs = (totalDurationMs.toFloat() * clampedProgressFraction).toLong()
                previewCenterMs = previewMs.coerceAtMost(totalDurationMs)
            } else {
                previewCenterMs = 0L
            }
            samplingPreview.maybeCaptureDuringCache(sessionScope, activity, cacheUri, previewCenterMs, originalDownloadUrl.toUri(), 3000L) {
                // True only while this request is still current and scanning is on.
                scanRequestIdState.value == requestId && scanningState.value
            }
        }
    }

    override suspend operator fun invoke(p1: RemoteDownloadProgress) = handleProgress(p1)
}
