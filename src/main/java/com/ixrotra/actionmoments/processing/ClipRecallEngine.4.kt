package com.ixrotra.actionmoments.processing

/**
 * Holds the sampling mode and the tuning values it reads; RecallConfig is internal, so code
 * outside this module can't build or read one.
 */
class ClipRecallEngine {

	/**
	 * RecallConfig.adaptiveSamplingMode carries this choice. Adding a constant breaks any
	 * exhaustive `when` over it until that `when` handles the new case. Renaming one changes its
	 * `name`, so strings saved from the old name stop matching in `valueOf`.
	 */
	enum class AdaptiveSamplingMode {
		/**
		 * The first constant, so its ordinal is 0. Reordering the constants changes ordinals and
		 * `compareTo`.
		 */
		UNIFORM,
		/**
		 * RecallConfig's golden-prefixed fields (goldenMinRequiredDepth, goldenMaxGapMs,
		 * goldenMarginalGainThreshold, goldenCoveragePriorityBoost) share this constant's name
		 * prefix.
		 */
		GOLDEN_RECURSIVE
	}

	/** Tuning values that the engine reads while choosing clip samples. */
	internal data class RecallConfig(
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
		val windowMergeGapMs: Long,
		val densityBinCount: Int,
		val minAdaptiveCandidates: Int,
		val maxAdaptiveCandidates: Int,
		val signalPerExtraCandidate: Int,
		val activeBinsPerExtraCandidate: Int,
		val denseCoveragePerExtraCandidate: Double,
		val activeDensityThreshold: Float,
		val denseMergeEnabled: Boolean,
		val denseMergeGapMs: Long,
		val maxMergedClipMs: Long,
		val aiRerankEnabled: Boolean,
		val aiRerankWeight: Double,
		val aiRerankMaxAdjustment: Int,
		val endTailDenseCollapseThresholdMs: Long,
		val aggressiveLongTailDenseThresholdMs: Long,
		val videoTailPercentile: Double
	)

}
