package com.ixrotra.actionmoments.processing

/**
 * Holds only nested types; the companion is private and empty, so there is no shared state.
 */
class ClipRecallEngine {
    private companion object

    /**
     * All fields are private and there are no members, so the values cannot be read back from
     * outside this class. Units follow the suffixes: Ms for milliseconds, Px for pixels.
     */
    class RecallConfig(
        private val segmentPercent: Long,
        private val minSegmentMs: Long,
        private val maxSegmentMs: Long,
        private val sampleStepMs: Long,
        private val sampleFrameSizePx: Int,
        private val remoteSampleFrameSizePx: Int,
        private val remoteSyncFrameCacheBucketMs: Long,
        private val remoteAudioBucketMs: Long
    )
    /**
     * Snapshot of one recall pass: stage counts, stage timings in milliseconds and route labels.
     * Being a data class, two snapshots with the same values compare equal.
     */
    data class PipelineDiagnostics(
        val sampledFrameCount: Int,
        val signalCount: Int,
        val audioSignalCount: Int,
        val generatedCandidateCount: Int,
        val postNmsCount: Int,
        val postDiversifiedCount: Int,
        val qualityTaggedCount: Int,
        val qualityPenaltyTotal: Int,
        val duplicateSuppressedCount: Int,
        val noveltyBoostedCount: Int,
        val templateApplied: Boolean,
        val templateAdjustedCount: Int,
        val aiApplied: Boolean,
        val aiAdjustedCount: Int,
        val finalCandidateCount: Int,
        val primarySamplingMs: Long,
        val secondarySamplingMs: Long,
        val deferredAudioScanMs: Long,
        val candidateBuildMs: Long,
        val sampleDensityBins: List<Float>,
        val denseWindowRatios: List<Pair<Float, Float>>,
        val primarySampleRatios: List<Float>,
        val latestSampleRatio: Float?,
        val latestSampleTimeMs: Long?,
        val mediaMode: String,
        val route: String,
        val executionMode: String?,
        val panoramaAdjustedSignalCount: Int,
        val panoramaSeamAdjustmentCount: Int,
        val panoramaCameraLikeAdjustmentCount: Int,
        val panoramaConfigPatched: Boolean,
        val routeDiagnosticTags: List<String>
    ) {
        companion object {
            /**
             * Baseline with every count, timing and flag at zero or false and every list empty.
             * Note that executionMode is "local" here rather than null, while latestSampleRatio
             * and latestSampleTimeMs stay null because nothing was sampled.
             */
            val EMPTY = PipelineDiagnostics(
                sampledFrameCount = 0,
                signalCount = 0,
                audioSignalCount = 0,
                generatedCandidateCount = 0,
                postNmsCount = 0,
                postDiversifiedCount = 0,
                qualityTaggedCount = 0,
                qualityPenaltyTotal = 0,
                duplicateSuppressedCount = 0,
                noveltyBoostedCount = 0,
                templateApplied = false,
                templateAdjustedCount = 0,
                aiApplied = false,
                aiAdjustedCount = 0,
                finalCandidateCount = 0,
                primarySamplingMs = 0L,
                secondarySamplingMs = 0L,
                deferredAudioScanMs = 0L,
                candidateBuildMs = 0L,
                sampleDensityBins = emptyList(),
                denseWindowRatios = emptyList(),
                primarySampleRatios = emptyList(),
                latestSampleRatio = null,
                latestSampleTimeMs = null,
                mediaMode = "unknown",
                route = "unknown",
                executionMode = "local",
                panoramaAdjustedSignalCount = 0,
                panoramaSeamAdjustmentCount = 0,
                panoramaCameraLikeAdjustmentCount = 0,
                panoramaConfigPatched = false,
                routeDiagnosticTags = emptyList()
            )
        }
    }
}
