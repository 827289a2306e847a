/*
 * Chooses sampling parameters per source. Remote media URIs get smaller sample frames, frame
 * request times rounded to buckets, a remote audio scan config and audio that can be switched off;
 * other URIs keep the config defaults. It also sizes the primary sample budget and picks the next
 * adaptive interval, favouring those near the latest primary sample. Every function reads only its
 * arguments.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri
import com.ixrotra.actionmoments.processing.ClipRecallEngine.AdaptiveSamplingMode
import com.ixrotra.actionmoments.processing.ClipRecallEngine.RecallConfig
import kotlin.math.max
import kotlin.math.min

internal object ClipRecallSamplingPolicy {
    fun resolveSampleFrameSizePx(
        uri: Uri,
        config: RecallConfig,
    ): Int {
        // Remote frames take the smaller of the two sizes, and the remote size is never below 24.
        // With 256 and 10, this gives 24.
        if (!uri.isRemoteMediaUri()) return config.sampleFrameSizePx
        return min(
            config.sampleFrameSizePx,
            config.remoteSampleFrameSizePx.coerceAtLeast(24),
        )
    }

    fun resolveFrameRequestBucketMs(
        uri: Uri,
        config: RecallConfig,
    ): Long {
        // A bucket of 0 makes resolveFrameRequestTimeMs pass times through unrounded.
        if (!uri.isRemoteMediaUri()) return 0L
        return config.remoteSyncFrameCacheBucketMs.coerceAtLeast(0L)
    }

    fun resolveAudioScanConfig(
        uri: Uri,
        config: RecallConfig,
    ): AudioEnergyScanner.Config {
        if (!uri.isRemoteMediaUri()) {
            return AudioEnergyScanner.Config()
        }
        return AudioEnergyScanner.Config(
            bucketMs = config.remoteAudioBucketMs,
            minFramesPerBucket = config.remoteAudioMinFramesPerBucket,
            smoothingRadius = config.remoteAudioSmoothingRadius,
            maxScanBytes = config.remoteAudioMaxScanBytes,
        )
    }

    fun estimateAudioBucketCount(
        durationMs: Long,
        audioConfig: AudioEnergyScanner.Config,
    ): Int {
        val safeDuration = durationMs.coerceAtLeast(0L)
        val bucketMs = audioConfig.bucketMs.coerceAtLeast(1L)
        // The added one counts the bucket that starts exactly at the end. For example, 1000 ms
        // with 250 ms buckets gives 5, and a zero duration still gives 1.
        return (safeDuration / bucketMs + 1L).toInt().coerceAtLeast(1)
    }

    fun shouldScanAudio(
        uri: Uri,
        config: RecallConfig,
    ): Boolean {
        if (!uri.isRemoteMediaUri()) return true
        return config.remoteAudioSignalsEnabled
    }

    fun shouldDeferAudioScan(
        uri: Uri,
        streamAnalysisExpected: Boolean,
        config: RecallConfig,
    ): Boolean = streamAnalysisExpected && shouldScanAudio(uri = uri, config = config)

    fun computePrimarySampleBudget(
        sampleCount: Int,
        config: RecallConfig,
        adaptiveSamplingMode: AdaptiveSamplingMode,
    ): Int {
        // Neither mode goes below minAdaptiveProbeCount. With 10 samples, a minimum of 16 and a
        // cap of 40, UNIFORM gives 16 and GOLDEN_RECURSIVE gives 40.
        val base =
            when (adaptiveSamplingMode) {
                AdaptiveSamplingMode.UNIFORM -> sampleCount.coerceAtLeast(config.minAdaptiveProbeCount)
                // Recursive sampling owns the primary hard cap.
                AdaptiveSamplingMode.GOLDEN_RECURSIVE ->
                    max(
                        sampleCount.coerceAtLeast(config.minAdaptiveProbeCount),
                        config.primaryHardSampleCap.coerceAtLeast(config.minAdaptiveProbeCount),
                    )
            }
        return base
    }

    fun resolveFrameRequestTimeMs(
        timeMs: Long,
        bucketMs: Long,
    ): Long {
        val safeTimeMs = timeMs.coerceAtLeast(0L)
        val safeBucketMs = bucketMs.coerceAtLeast(0L)
        // Buckets of 0 or 1 ms leave the time unchanged.
        if (safeBucketMs <= 1L) return safeTimeMs
        // This rounds half up to the nearest multiple, so all times in one bucket map to the same
        // request. With a 500 ms bucket, 1260 becomes (1260 + 250) / 500 × 500 = 1500.
        val rounded = ((safeTimeMs + safeBucketMs / 2) / safeBucketMs) * safeBucketMs
        return rounded
    }

    fun chooseAdaptiveIntervalForSampling(
        intervals: List<AdaptiveIntervalChoice>,
        latestPrimarySampleTimeMs: Long?,
        preferLocalitySampling: Boolean,
        localitySamplingWindowMs: Long,
    ): AdaptiveIntervalChoice {
        require(intervals.isNotEmpty()) { "intervals must not be empty" }
        // The first interval is the default when locality is off, there is no previous sample, or
        // only one interval exists.
        if (!preferLocalitySampling || latestPrimarySampleTimeMs == null || intervals.size == 1) {
            return intervals.first()
        }

        // An interval that contains the sample is at distance 0. A negative window acts as 0, so
        // then only containing intervals count as nearby.
        val nearby =
            intervals.filter { interval ->
                distanceToInterval(timeMs = latestPrimarySampleTimeMs, interval = interval) <= localitySamplingWindowMs.coerceAtLeast(0L)
            }
        // If nothing lies within the window, every interval competes.
        val pool = nearby.ifEmpty { intervals }
        // The comparator orders best-first: highest priority, nearest, then longest.
        return pool
            .minWithOrNull(
                compareByDescending<AdaptiveIntervalChoice> { it.priority }
                    .thenBy { distanceToInterval(timeMs = latestPrimarySampleTimeMs, interval = it) }
                    .thenByDescending { it.endMs - it.startMs },
            ) ?: intervals.first()
    }

    private fun distanceToInterval(
        timeMs: Long,
        interval: AdaptiveIntervalChoice,
    ): Long =
        when {
            // For interval 1000..2000, time 500 is 500 away and time 2300 is 300 away.
            timeMs < interval.startMs -> interval.startMs - timeMs
            timeMs > interval.endMs -> timeMs - interval.endMs
            else -> 0L
        }
}
