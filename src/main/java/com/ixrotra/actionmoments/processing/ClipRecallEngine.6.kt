package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.feedback.LocalParamBias
import kotlin.ranges.coerceIn

class ClipRecallEngine {
    /**
     * Times are in milliseconds and percentiles are fractions from 0 to 1. The dense exit
     * percentile sits below the enter percentile, so a window stays dense until density falls
     * clearly below the level that made it dense, which stops it switching back and forth.
     */
    data class RecallConfig(
        val personActionPrimaryThreshold: Float = 0.22f,
        val personActionReasonThreshold: Float = 0.16f,
        val cameraMotionPrimaryThreshold: Float = 0.5f,
        val cameraMotionReasonThreshold: Float = 0.42f,
        val signalThreshold: Double = 0.12,
        val adaptiveLongProbeThresholdMs: Long = 180_000L,
        val adaptiveChildMinProbeCount: Int = 5,
        val adaptiveForceMidpointWindowMs: Long = 4_000L,
        val adaptiveMaxDepth: Int = 12,
        val adaptiveSamplingMode: AdaptiveSamplingMode = AdaptiveSamplingMode.GOLDEN_RECURSIVE,
        val primaryHardSampleCap: Int = 72,
        val goldenMinRequiredDepth: Int = 3,
        val goldenMaxGapMs: Long = 900L,
        val goldenMarginalGainThreshold: Double = 0.04,
        val goldenCoveragePriorityBoost: Double = 0.08,
        val remoteLocalityAwareSampling: Boolean = true,
        val remoteLocalityLookaheadCount: Int = 3,
        val remoteLocalityWindowMs: Long = 12_000L,
        val largeSparseAdaptiveEnabled: Boolean = true,
        val largeSparseAdaptiveWindowThresholdMs: Long = 400_000L,
        val largeSparseAdaptiveTargetDivisor: Long = 72L,
        val largeSparseAdaptiveMinStepMs: Long = 4_400L,
        val largeSparseAdaptiveMaxStepMs: Long = 6_500L,
        val largeSparseAdaptiveMaxSamplesPerWindow: Int = 112,
        val sparseWindowSupplementMinWidthMs: Long = 24_000L,
        val sparseWindowSupplementMotionThreshold: Double = 0.13,
        val sparseWindowSupplementTopK: Int = 2,
        val sparseWindowTailStartPercentile: Double = 0.55,
        val sparseWindowTailMotionThresholdBoost: Double = 0.035,
        val sparseWindowTailTopK: Int = 1,
        val secondaryDenseSampleStepMs: Long = 700L,
        val secondarySparseSampleStepMs: Long = 2_200L,
        val denseEnterPercentile: Double = 0.75,
        val denseExitPercentile: Double = 0.68,
        val densitySmoothingRadius: Int = 1,
        val tailDenseDowngradeMinWidthMs: Long = 22_000L,
        val tailDenseDowngradeMaxSupportSamples: Int = 3,
        val minSamplingWindowMs: Long = 2_000L,
        val windowMergeGapMs: Long = 1_000L,
        val densityBinCount: Int = 24,
        val minAdaptiveCandidates: Int = 5,
        val maxAdaptiveCandidates: Int = 75,
        val signalPerExtraCandidate: Int = 10,
        val activeBinsPerExtraCandidate: Int = 3,
        val denseCoveragePerExtraCandidate: Double = 0.12,
        val activeDensityThreshold: Float = 0.4f,
        val denseMergeEnabled: Boolean = true,
        val denseMergeGapMs: Long = 3_000L,
        val maxMergedClipMs: Long = 18_000L,
        val aiRerankEnabled: Boolean = true,
        val aiRerankWeight: Double = 0.18,
        val aiRerankMaxAdjustment: Int = 2,
        val endTailDenseCollapseThresholdMs: Long = 120_000L,
        val aggressiveLongTailDenseThresholdMs: Long = 330_000L,
        val videoTailPercentile: Double = 0.95
    ) {
        // Shifts the detection thresholds by the learned bias, keeping each one inside its allowed range.
        fun applyBias(bias: LocalParamBias): RecallConfig {
            // A neutral bias returns this same instance, so callers can compare by reference to
            // see that no bias applied.
            if (bias.isNeutral()) return this
            // Each bias is subtracted, so a positive bias lowers the threshold and admits more
            // candidates. The reason thresholds move by only 80% of the bias, which keeps them at
            // or below their primary thresholds when the bias is moderate. Example: a person
            // action bias of 0.1 gives a primary of 0.12 and a reason threshold of 0.08. Clamping
            // happens after the shift, so a large bias saturates at the range limit instead of
            // going negative. All other fields are copied unchanged.
            return copy(
                personActionPrimaryThreshold = (personActionPrimaryThreshold - bias.personActionBias)
                    .coerceIn(0.05f, 0.60f),
                personActionReasonThreshold = (personActionReasonThreshold - bias.personActionBias * 0.8f)
                    .coerceIn(0.04f, 0.50f),
                cameraMotionPrimaryThreshold = (cameraMotionPrimaryThreshold - bias.cameraMotionBias)
                    .coerceIn(0.25f, 0.85f),
                cameraMotionReasonThreshold = (cameraMotionReasonThreshold - bias.cameraMotionBias * 0.8f)
                    .coerceIn(0.20f, 0.75f),
                signalThreshold = (signalThreshold - bias.motionThresholdBias)
                    .coerceIn(0.05, 0.40),
                sparseWindowSupplementMotionThreshold = (sparseWindowSupplementMotionThreshold - bias.sparseThresholdBias)
                    .coerceIn(0.04, 0.35)
            )
        }
    }

    /**
     * UNIFORM and GOLDEN_RECURSIVE are the two adaptive sampling strategies. GOLDEN_RECURSIVE is
     * the default, and the golden depth, gap and marginal gain settings in the config are named
     * for it.
     */
    enum class AdaptiveSamplingMode {
        UNIFORM,
        GOLDEN_RECURSIVE
    }

}
