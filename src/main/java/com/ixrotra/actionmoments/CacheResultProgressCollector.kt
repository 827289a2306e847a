/*
 * Handles each download progress update for one scan request. Updates are ignored once the active
 * request id no longer matches this collector's id. Otherwise the update is recorded with the
 * download coordinator and its fraction is mapped onto the first part of the scan progress. Once a
 * local cache Uri exists, the sampling preview is asked to capture at a position in the video that
 * matches the progress.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteDownloadProgress
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController

import kotlinx.coroutines.CoroutineScope

class CacheResultProgressCollector(
    private val requestId: Long,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val remoteItem: CameraVideoItem,
    private val samplingPreview: SamplingPreviewController,
    private val sessionScope: CoroutineScope,
    private val activity: MainActivity,
    private val effectiveDownloadUrl: String,
    private val scanRequestIdState: MutableState<Long>,
    private val scanProgressState: MutableState<Float?>,
    private val scanningState: MutableState<Boolean>,
) {
    suspend operator fun invoke(update: RemoteDownloadProgress) {
        // A different request is now active, so stale updates must not touch the shared progress
        // state.
        if (MainActivity.appScreenScanRequestId(scanRequestIdState) != requestId) {
            return
        }
        downloadCoordinator.recordCacheProgress(update.bytesCopied, update.totalBytes, update.fraction)
        val progressFraction = update.fraction
        if (progressFraction != null) {
            // For example, fraction 0.5 gives scan progress 0.3, and a fraction above 1 is clamped
            // first, so progress never passes 0.6.
            val clamped = progressFraction.coerceIn(0f, 1f)
            // Caching fills the first 60% of the scan progress.
            MainActivity.appScreenSetScanProgress(scanProgressState, (clamped * 0.6f).coerceIn(0f, 0.6f))
        }
        // Without a local cache Uri there is nothing to sample yet, so the update stops here.
        val localMediaUri = update.localCacheUri ?: return
        // A zero, negative or missing duration counts as unknown, which sets the preview target to
        // 0 ms.
        val durationMs = remoteItem.durationMs?.takeIf { it > 0L }
        // The preview position follows the download progress through the video.
        val targetPositionMs =
            if (durationMs != null) {
                // A null fraction targets 0 ms; for example, a 120000 ms video at fraction 0.25
                // targets 30000 ms.
                val ratio = (progressFraction ?: 0f).coerceIn(0f, 1f)
                val positionMs = (durationMs * ratio).toLong()
                positionMs.coerceAtMost(durationMs)
            } else {
                0L
            }
        samplingPreview.maybeCaptureDuringCache(
            sessionScope,
            activity,
            localMediaUri,
            targetPositionMs,
            Uri.parse(effectiveDownloadUrl),
            3_000L,
            CurrentRequestCheck(
                requestId,
                scanRequestIdState,
                scanningState,
            ),
        )
    }
}
