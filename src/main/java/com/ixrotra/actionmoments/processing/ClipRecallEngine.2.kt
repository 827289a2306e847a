package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisSubstage

class ClipRecallEngine(
    private val config: RecallConfig
) {
    /**
     * The diagnostics field defaults to EMPTY, so partial updates without pipeline data report
     * zero counts rather than null.
     */
    data class PartialRecall(
        val progress: Float,
        val clips: List<CandidateClip>,
        val diagnostics: PipelineDiagnostics = PipelineDiagnostics.EMPTY,
        val substage: AnalysisSubstage? = null
    )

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
        val primarySamplingMs: Long = 0L,
        val secondarySamplingMs: Long = 0L,
        val deferredAudioScanMs: Long = 0L,
        val candidateBuildMs: Long = 0L,
        val sampleDensityBins: List<Float> = emptyList(),
        val denseWindowRatios: List<Pair<Float, Float>> = emptyList(),
        val primarySampleRatios: List<Float> = emptyList(),
        val latestSampleRatio: Float? = null,
        val latestSampleTimeMs: Long? = null,
        val mediaMode: String = "FLAT_VIDEO",
        val route: String = "RECALL_V2_FLAT",
        val executionMode: String? = null,
        val panoramaAdjustedSignalCount: Int = 0,
        val panoramaSeamAdjustmentCount: Int = 0,
        val panoramaCameraLikeAdjustmentCount: Int = 0,
        val panoramaConfigPatched: Boolean = false,
        val routeDiagnosticTags: List<String> = emptyList()
    ) {
        companion object {
            /**
             * EMPTY fills the fifteen required counts and flags positionally with zero or false,
             * so adding a required field means updating this call in matching order.
             */
            val EMPTY = PipelineDiagnostics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, false, 0, 0)
        }
    }

    internal fun mapCandidateForTest(index: Int, candidate: TestCandidate): CandidateClip? {
        // The candidate passes through field for field, and a null result from createCandidateClip
        // is returned as is.
        return createCandidateClip(index, RawCandidate(candidate.startMs, candidate.endMs, candidate.score, candidate.reason))
    }

    internal fun mergeDenseForTest(
        candidates: List<TestCandidate>,
        maxGapMs: Long = config.denseMergeGapMs,
        maxMergedClipMs: Long = config.maxMergedClipMs
    ): List<TestCandidate> {
        // The merge flag always comes from config, so this helper cannot force merging on when
        // config.denseMergeEnabled is false, whatever gap and length limits are passed.
        return mergeDenseCandidates(
            candidates.map { RawCandidate(it.startMs, it.endMs, it.score, it.reason) },
            config.denseMergeEnabled,
            maxGapMs,
            maxMergedClipMs
        ).map { TestCandidate(it.startMs, it.endMs, it.score, it.reason) }
    }

    /**
     * Points map straight to sample points, so their order and duplicate times reach
     * buildSamplingWindows unchanged.
     */
    internal fun buildSamplingWindowsForTest(points: List<Pair<Long, Double>>, durationMs: Long): List<TestSamplingWindow> {
        // Each point carries only a time and a motion value; the other sample fields stay at zero.
        val samples = points.map { (timeMs, motion) ->
            ClipQualityFilter.SamplePoint(timeMs, 0.0, 0.0, motion)
        }
        return buildSamplingWindows(samples, durationMs).map { window ->
            TestSamplingWindow(window.startMs, window.endMs, window.dense)
        }
    }

    internal fun computeAdaptiveCandidateBudgetForTest(
        strategy: RecallStrategy,
        durationMs: Long,
        signalCount: Int,
        samplingWindows: List<TestSamplingWindow>,
        densityBins: List<Float>
    ): Int {
        // A negative signal count gives an empty list rather than an exception. Each synthetic
        // signal is one second apart with a fixed 0.5 value, so index 3 sits at 3000 ms.
        val syntheticSignals = List(signalCount.coerceAtLeast(0)) { index ->
            SignalPoint(index * 1_000L, 0.5, SignalReason.MOTION_SHIFT)
        }
        return computeAdaptiveCandidateBudget(
            strategy,
            durationMs,
            syntheticSignals,
            samplingWindows.map { window -> SamplingWindow(window.startMs, window.endMs, window.dense) },
            densityBins
        )
    }

    enum class AdaptiveSamplingMode {
        UNIFORM,
        GOLDEN_RECURSIVE
    }
    private companion object

}
