package com.ixrotra.actionmoments.processing

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Annotated as a singleton, so one instance and the injected collaborators it holds are shared by
 * every caller that receives it through injection. Any per-run state added as a field would be
 * seen by all of them.
 */
@Singleton
class ClipRecallEngine @Inject constructor(
    private val videoDecoder: VideoDecoder,
    private val personActionAnalysisEngine: PersonActionAnalysisEngine,
    private val nativeAnalysisBridge: NativeAnalysisBridge,
    private val primaryClipProcessor: PrimaryClipProcessor,
    private val remoteMetricReuseSnapshotBuilder: RemoteMetricReuseSnapshotBuilder,
    private val perfLogger: PerfLogger,
    private val appPreferences: AppPreferences,
    private val analysisSessionCache: AnalysisSessionCache
) {
    /**
     * Private, so these names can only be used inside this class. Renaming one affects nothing
     * outside it, but changing a string's text changes the value wherever this class uses it.
     */
    private companion object {
        /**
         * The analysis type labels are kept exactly as written. Each is compared or stored as a
         * plain string, so a changed character makes it a different label.
         */
        const val ANALYSIS_TYPE_AUDIO_TEXTURE = "音频纹理"
        const val ANALYSIS_TYPE_CENTROID_JUMP = "中心点跳变"
        const val ANALYSIS_TYPE_MOTION = "动作强度"
        const val ANALYSIS_TYPE_MOTION_REGION = "局部运动区域"
        const val ANALYSIS_TYPE_PERSON_MOTION = "人物动作"
        const val ANALYSIS_TYPE_CAMERA_MOTION = "镜头运动"
        /**
         * The remote cohort identifiers are lowercase snake_case strings and, like the labels
         * above, are distinct plain strings.
         */
        const val REMOTE_COHORT_FIXED_GOLDEN = "fixed_golden"
        const val REMOTE_COHORT_FIXED_SYNC = "fixed_sync"
        const val REMOTE_COHORT_FULL_ANALYSIS = "full_analysis"
    }

    /**
     * Every property is required and has no default, so adding a property breaks every place that
     * builds this config until it supplies a value. Being a data class, two configs with the same
     * values are equal, and copy() can derive a variant by changing only a few fields. Nothing
     * here checks ranges or ordering between related values, such as a minimum not exceeding its
     * maximum or an enter percentile against an exit one. Any such rule must be kept by whoever
     * builds the config.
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

    /**
     * Adding a constant here makes every exhaustive when over this enum fail to compile until the
     * new mode is handled. Reordering the constants changes their ordinal values.
     */
    enum class AdaptiveSamplingMode {
        UNIFORM,
        GOLDEN_RECURSIVE
    }

}
