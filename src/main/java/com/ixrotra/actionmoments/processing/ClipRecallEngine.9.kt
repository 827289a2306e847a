package com.ixrotra.actionmoments.processing

/**
 * Holds the tuning configuration for clip recall. Only RecallConfig is declared here, with no
 * state of its own.
 */
object ClipRecallEngine {

    /**
     * One immutable set of recall tuning values. Two configs that compare equal must always
     * produce the same hashCode, so any change to the properties must keep equals and hashCode in
     * step.
     */
    data class RecallConfig(
        val segmentPercent: Long,
        val minSegmentMs: Long,
        val maxSegmentMs: Long,
        val sampleStepMs: Long,
        val sampleFrameSizePx: Int,
        val remoteSampleFrameSizePx: Int,
        val remoteSyncFrameCacheBucketMs: Long,
        val remoteAudioBucketMs: Long,
        val remoteAudioMinFramesPerBucket: Int,
        val remoteAudioSmoothingRadius: Int,
        val remoteAudioMaxScanBytes: Long,
        val remoteAudioSignalsEnabled: Boolean,
        val partialEmitInterval: Int,
        val minSampleCount: Int,
        val maxSampleCount: Int,
        val shortThresholdMs: Long,
        val longThresholdMs: Long,
        val lumaNormScale: Double,
        val textureNormScale: Double,
        val audioJumpThreshold: Double,
        val audioSustainThreshold: Double,
        val audioSustainMinConsecutiveBuckets: Int,
        val audioBreakoutQuietThreshold: Double,
        val audioBreakoutJumpThreshold: Double,
        val centroidNormScale: Double,
        val motionRegionDiffThreshold: Double,
        val personMotionBiasStrength: Double,
        val personActionPrimaryThreshold: Float,
        val personActionReasonThreshold: Float,
        val personActionSupportThreshold: Float,
        val personActionReasonSupportThreshold: Float,
        val personActionCentroidThreshold: Float,
        val personActionVisualTolerance: Float,
        val personActionSupportMotionThreshold: Float,
        val personSupportMinSamples: Int,
        val personSupportSparseSampleScale: Float,
        val personSupportMaxAffinityBlend: Float,
        val cameraMotionPrimaryThreshold: Float,
        val cameraMotionReasonThreshold: Float,
        val cameraMotionMaxPersonSupport: Float,
        val cameraMotionMaxCentroid: Float,
        val cameraMotionSignalThreshold: Float,
        val personNeighborhoodFloor: Double,
        val personVerticalContinuityBoost: Double,
        val motionCoverageNormScale: Double,
        val motionCoverageThreshold: Double,
        val centroidDominanceThreshold: Double,
        val signalThreshold: Double,
        val maxPeakCandidates: Int,
        val maxCandidates: Int,
        val minDistinctReasons: Int,
        val overlapThreshold: Double,
        val shortVideoMinClipMs: Long,
        val secondarySamplingEnabled: Boolean,
        val secondarySignalThresholdScale: Double,
        val secondaryNoPrimaryThresholdScale: Double,
        val secondaryMinSignalSpacingMs: Long,
        val secondaryProgressEmitInterval: Int,
        val primaryPhaseProgressCap: Float,
        val secondaryGlobalMaxAddedSamples: Int,
        val secondaryNoPrimaryMaxAddedSamples: Int,
        val secondaryDenseMaxSamplesPerWindow: Int,
        val minAdaptiveProbeCount: Int,
        val bootstrapSplitDepth: Int,
        val adaptiveMinWindowMs: Long,
        val adaptiveForceSplitWindowMs: Long,
        val adaptivePeakSplitThreshold: Double,
        val adaptiveAverageSplitThreshold: Double,
        val adaptiveEdgeSplitThreshold: Double,
        val adaptiveProbeCountShort: Int,
        val adaptiveProbeCountMedium: Int,
        val adaptiveProbeCountLong: Int,
        val adaptiveMediumProbeThresholdMs: Long,
        val adaptiveLongProbeThresholdMs: Long,
        val adaptiveChildMinProbeCount: Int,
        val adaptiveForceMidpointWindowMs: Long,
        val adaptiveMaxDepth: Int,
        val adaptiveSamplingMode: AdaptiveSamplingMode,
        val primaryHardSampleCap: Int,
        val goldenMinRequiredDepth: Int,
        val goldenMaxGapMs: Long,
        val goldenMarginalGainThreshold: Double,
        val goldenCoveragePriorityBoost: Double,
        val remoteLocalityAwareSampling: Boolean,
        val remoteLocalityLookaheadCount: Int,
        val remoteLocalityWindowMs: Long,
        val largeSparseAdaptiveEnabled: Boolean,
        val largeSparseAdaptiveWindowThresholdMs: Long,
        val largeSparseAdaptiveTargetDivisor: Long,
        val largeSparseAdaptiveMinStepMs: Long,
        val largeSparseAdaptiveMaxStepMs: Long,
        val largeSparseAdaptiveMaxSamplesPerWindow: Int,
        val sparseWindowSupplementMinWidthMs: Long,
        val sparseWindowSupplementMotionThreshold: Double,
        val sparseWindowSupplementTopK: Int,
        val sparseWindowTailStartPercentile: Double,
        val sparseWindowTailMotionThresholdBoost: Double,
        val sparseWindowTailTopK: Int,
        val secondaryDenseSampleStepMs: Long,
        val secondarySparseSampleStepMs: Long,
        val denseEnterPercentile: Double,
        val denseExitPercentile: Double,
        val densitySmoothingRadius: Int,
        val tailDenseDowngradeMinWidthMs: Long,
        val tailDenseDowngradeMaxSupportSamples: Int,
        val minSamplingWindowMs: Long,
        val windowMergeGapMs: Long
    ) {
        // This replaces the hashCode the data class would generate, while equals stays generated
        // over the constructor properties. Every value folded in here must therefore be the same
        // for any two configs that compare equal. Otherwise equal configs could land in different
        // hash buckets.
        override fun hashCode(): Int {
            // The standard 31-multiplier fold starts from the first property. Each step computes
            // 31 * previous + next, so the order of the lines is part of the result. Swapping two
            // lines changes every hash, though equality does not change. Any hash value kept from
            // an earlier run would no longer match.
            var result = segmentPercent.hashCode()
            result = 31 * result + minSegmentMs.hashCode()
            result = 31 * result + maxSegmentMs.hashCode()
            result = 31 * result + sampleStepMs.hashCode()
            // Int properties are added as they are, since an Int hashes to its own value. Overflow
            // in 31 * result simply wraps in Int arithmetic, which is expected here and never
            // throws.
            result = 31 * result + sampleFrameSizePx
            result = 31 * result + remoteSampleFrameSizePx
            // Long.hashCode folds the high and low 32 bits together with xor. For example, 1L and
            // 1L shl 32 both hash to 1, so collisions between Long fields are possible, but equal
            // values always match.
            result = 31 * result + remoteSyncFrameCacheBucketMs.hashCode()
            result = 31 * result + remoteAudioBucketMs.hashCode()
            result = 31 * result + remoteAudioMinFramesPerBucket
            result = 31 * result + remoteAudioSmoothingRadius
            result = 31 * result + remoteAudioMaxScanBytes.hashCode()
            // Boolean.hashCode gives one fixed value for true and another for false, so toggling a
            // flag changes the result.
            result = 31 * result + remoteAudioSignalsEnabled.hashCode()
            result = 31 * result + partialEmitInterval
            result = 31 * result + minSampleCount
            result = 31 * result + maxSampleCount
            result = 31 * result + shortThresholdMs.hashCode()
            result = 31 * result + longThresholdMs.hashCode()
            // Double and Float hashCode work on the bit pattern. As a result, 0.0 and -0.0 hash
            // differently, and NaN hashes the same as NaN. This matches the bitwise comparison the
            // generated equals uses for these types, so the contract still holds.
            result = 31 * result + lumaNormScale.hashCode()
            result = 31 * result + textureNormScale.hashCode()
            result = 31 * result + audioJumpThreshold.hashCode()
            result = 31 * result + audioSustainThreshold.hashCode()
            result = 31 * result + audioSustainMinConsecutiveBuckets
            result = 31 * result + audioBreakoutQuietThreshold.hashCode()
            result = 31 * result + audioBreakoutJumpThreshold.hashCode()
            result = 31 * result + centroidNormScale.hashCode()
            result = 31 * result + motionRegionDiffThreshold.hashCode()
            result = 31 * result + personMotionBiasStrength.hashCode()
            result = 31 * result + personActionPrimaryThreshold.hashCode()
            result = 31 * result + personActionReasonThreshold.hashCode()
            result = 31 * result + personActionSupportThreshold.hashCode()
            result = 31 * result + personActionReasonSupportThreshold.hashCode()
            result = 31 * result + personActionCentroidThreshold.hashCode()
            result = 31 * result + personActionVisualTolerance.hashCode()
            result = 31 * result + personActionSupportMotionThreshold.hashCode()
            result = 31 * result + personSupportMinSamples
            result = 31 * result + personSupportSparseSampleScale.hashCode()
            result = 31 * result + personSupportMaxAffinityBlend.hashCode()
            result = 31 * result + cameraMotionPrimaryThreshold.hashCode()
            result = 31 * result + cameraMotionReasonThreshold.hashCode()
            result = 31 * result + cameraMotionMaxPersonSupport.hashCode()
            result = 31 * result + cameraMotionMaxCentroid.hashCode()
            result = 31 * result + cameraMotionSignalThreshold.hashCode()
            result = 31 * result + personNeighborhoodFloor.hashCode()
            result = 31 * result + personVerticalContinuityBoost.hashCode()
            result = 31 * result + motionCoverageNormScale.hashCode()
            result = 31 * result + motionCoverageThreshold.hashCode()
            result = 31 * result + centroidDominanceThreshold.hashCode()
            result = 31 * result + signalThreshold.hashCode()
            result = 31 * result + maxPeakCandidates
            result = 31 * result + maxCandidates
            result = 31 * result + minDistinctReasons
            result = 31 * result + overlapThreshold.hashCode()
            result = 31 * result + shortVideoMinClipMs.hashCode()
            result = 31 * result + secondarySamplingEnabled.hashCode()
            result = 31 * result + secondarySignalThresholdScale.hashCode()
            result = 31 * result + secondaryNoPrimaryThresholdScale.hashCode()
            result = 31 * result + secondaryMinSignalSpacingMs.hashCode()
            result = 31 * result + secondaryProgressEmitInterval
            result = 31 * result + primaryPhaseProgressCap.hashCode()
            result = 31 * result + secondaryGlobalMaxAddedSamples
            result = 31 * result + secondaryNoPrimaryMaxAddedSamples
            result = 31 * result + secondaryDenseMaxSamplesPerWindow
            result = 31 * result + minAdaptiveProbeCount
            result = 31 * result + bootstrapSplitDepth
            result = 31 * result + adaptiveMinWindowMs.hashCode()
            result = 31 * result + adaptiveForceSplitWindowMs.hashCode()
            result = 31 * result + adaptivePeakSplitThreshold.hashCode()
            result = 31 * result + adaptiveAverageSplitThreshold.hashCode()
            result = 31 * result + adaptiveEdgeSplitThreshold.hashCode()
            result = 31 * result + adaptiveProbeCountShort
            result = 31 * result + adaptiveProbeCountMedium
            result = 31 * result + adaptiveProbeCountLong
            result = 31 * result + adaptiveMediumProbeThresholdMs.hashCode()
            result = 31 * result + adaptiveLongProbeThresholdMs.hashCode()
            result = 31 * result + adaptiveChildMinProbeCount
            result = 31 * result + adaptiveForceMidpointWindowMs.hashCode()
            result = 31 * result + adaptiveMaxDepth
            // The sampling mode contributes through its own hashCode. For an enum that is
            // identity-based, so it is stable within one process but can differ between runs. Hash
            // values from this method should not be compared across processes.
            result = 31 * result + adaptiveSamplingMode.hashCode()
            result = 31 * result + primaryHardSampleCap
            result = 31 * result + goldenMinRequiredDepth
            result = 31 * result + goldenMaxGapMs.hashCode()
            result = 31 * result + goldenMarginalGainThreshold.hashCode()
            result = 31 * result + goldenCoveragePriorityBoost.hashCode()
            result = 31 * result + remoteLocalityAwareSampling.hashCode()
            result = 31 * result + remoteLocalityLookaheadCount
            result = 31 * result + remoteLocalityWindowMs.hashCode()
            result = 31 * result + largeSparseAdaptiveEnabled.hashCode()
            result = 31 * result + largeSparseAdaptiveWindowThresholdMs.hashCode()
            result = 31 * result + largeSparseAdaptiveTargetDivisor.hashCode()
            result = 31 * result + largeSparseAdaptiveMinStepMs.hashCode()
            result = 31 * result + largeSparseAdaptiveMaxStepMs.hashCode()
            result = 31 * result + largeSparseAdaptiveMaxSamplesPerWindow
            result = 31 * result + sparseWindowSupplementMinWidthMs.hashCode()
            result = 31 * result + sparseWindowSupplementMotionThreshold.hashCode()
            result = 31 * result + sparseWindowSupplementTopK
            result = 31 * result + sparseWindowTailStartPercentile.hashCode()
            result = 31 * result + sparseWindowTailMotionThresholdBoost.hashCode()
            result = 31 * result + sparseWindowTailTopK
            result = 31 * result + secondaryDenseSampleStepMs.hashCode()
            result = 31 * result + secondarySparseSampleStepMs.hashCode()
            result = 31 * result + denseEnterPercentile.hashCode()
            result = 31 * result + denseExitPercentile.hashCode()
            result = 31 * result + densitySmoothingRadius
            result = 31 * result + tailDenseDowngradeMinWidthMs.hashCode()
            result = 31 * result + tailDenseDowngradeMaxSupportSamples
            result = 31 * result + minSamplingWindowMs.hashCode()
            result = 31 * result + windowMergeGapMs.hashCode()
            // From here on the fold reads members that are not parameters of the primary
            // constructor, and the generated equals does not compare them. Two configs that are
            // equal by their constructor values must also agree on these members, or they will
            // hash apart. Keep these members derived only from constructor values, or include them
            // in equals as well.
            result = 31 * result + densityBinCount
            result = 31 * result + minAdaptiveCandidates
            result = 31 * result + maxAdaptiveCandidates
            result = 31 * result + signalPerExtraCandidate
            result = 31 * result + activeBinsPerExtraCandidate
            // Non-Int members in this trailing group go through hashCode for the same reasons
            // given above for Long, Double and Boolean.
            result = 31 * result + denseCoveragePerExtraCandidate.hashCode()
            result = 31 * result + activeDensityThreshold.hashCode()
            result = 31 * result + denseMergeEnabled.hashCode()
            result = 31 * result + denseMergeGapMs.hashCode()
            result = 31 * result + maxMergedClipMs.hashCode()
            result = 31 * result + aiRerankEnabled.hashCode()
            result = 31 * result + aiRerankWeight.hashCode()
            result = 31 * result + aiRerankMaxAdjustment.hashCode()
            result = 31 * result + endTailDenseCollapseThresholdMs.hashCode()
            result = 31 * result + aggressiveLongTailDenseThresholdMs.hashCode()
            result = 31 * result + videoTailPercentile.hashCode()
            // The result can be any Int, negative included. Callers that need a bucket index must
            // reduce it themselves, for example with Math.floorMod(hash, n) rather than hash % n.
            return result
        }
    }
}
