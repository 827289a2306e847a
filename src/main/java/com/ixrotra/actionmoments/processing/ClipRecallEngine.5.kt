package com.ixrotra.actionmoments.processing

/**
 * Recall engine, configured once at construction. When no RecallConfig is passed, it uses one
 * built entirely from that class's default values.
 */
class ClipRecallEngine(
    private val config: RecallConfig = RecallConfig(),
) {
    /**
     * Input for one recall run. Only videoPath and captionText are required. desiredDurationMs,
     * subjectHint and localVideoPath default to null, so a caller that omits them is passing "not
     * given" rather than a zero or an empty value. Because this is a data class, two requests with
     * equal fields compare equal.
     */
    data class RecallRequest(
        val videoPath: String,
        val captionText: String,
        val desiredDurationMs: Long? = null,
        val subjectHint: String? = null,
        val localVideoPath: String? = null,
    )

    /**
     * One progress update during a recall. percent is a plain Int and the type does not enforce
     * any range on it. stage and message are free text.
     */
    data class RecallProgress(
        val stage: String,
        val percent: Int,
        val message: String,
    )

    /**
     * Output of one recall run. usedFallbackSegment is a separate flag, so a caller can tell
     * whether segments came from a fallback without inspecting the segments themselves.
     * comparisonSegments defaults to an empty list, so a result built without it holds no
     * comparison data rather than null.
     */
    data class RecallResult(
        val segments: List<EditorSegment>,
        val usedLocalVideoPath: String,
        val usedFallbackSegment: Boolean,
        val debugInfo: String,
        val comparisonSegments: List<EditorSegment> = emptyList(),
    )

    // Tuning values for clip recall; omitted constructor arguments fall back to their defaults.
    data class RecallConfig(
        val segmentPercent: Long = 18L,
        val minSegmentMs: Long = 2500L,
        val maxSegmentMs: Long = 8000L,
        val sampleStepMs: Long = 1800L,
        val sampleFrameSizePx: Int = 160,
        val remoteSampleFrameSizePx: Int = 96,
        val remoteSyncFrameCacheBucketMs: Long = 1_000L,
        val remoteAudioBucketMs: Long = 750L,
        val remoteAudioMinFramesPerBucket: Int = 2,
        val remoteAudioSmoothingRadius: Int = 1,
        val remoteAudioMaxScanBytes: Long = 2L * 1024L * 1024L,
        val remoteAudioSignalsEnabled: Boolean = true,
        val partialEmitInterval: Int = 6,
        val minSampleCount: Int = 12,
        val maxSampleCount: Int = 40,
        val shortThresholdMs: Long = 15_000L,
        val longThresholdMs: Long = 60_000L,
        val lumaNormScale: Double = 50.0,
        val textureNormScale: Double = 3_000.0,
        val audioJumpThreshold: Double = 0.35,
        val audioSustainThreshold: Double = 0.58,
        val audioSustainMinConsecutiveBuckets: Int = 2,
        val audioBreakoutQuietThreshold: Double = 0.18,
        val audioBreakoutJumpThreshold: Double = 0.40,
        val centroidNormScale: Double = 0.30,
        val motionRegionDiffThreshold: Double = 18.0,
        val personMotionBiasStrength: Double = 0.65,
        val personActionPrimaryThreshold: Float = 0.20f,
        val personActionReasonThreshold: Float = 0.16f,
        val personActionSupportThreshold: Float = 0.12f,
        val personActionReasonSupportThreshold: Float = 0.08f,
        val personActionCentroidThreshold: Float = 0.30f,
        val personActionVisualTolerance: Float = 0.18f,
        val personActionSupportMotionThreshold: Float = 0.14f,
        val personSupportMinSamples: Int = 3,
        val personSupportSparseSampleScale: Float = 0.55f,
        val personSupportMaxAffinityBlend: Float = 0.60f,
        val cameraMotionPrimaryThreshold: Float = 0.58f,
        val cameraMotionReasonThreshold: Float = 0.42f,
        val cameraMotionMaxPersonSupport: Float = 0.22f,
        val cameraMotionMaxCentroid: Float = 0.22f,
        val cameraMotionSignalThreshold: Float = 0.60f,
        val personNeighborhoodFloor: Double = 0.08,
        val personVerticalContinuityBoost: Double = 0.5,
        val motionCoverageNormScale: Double = 0.22,
        val motionCoverageThreshold: Double = 0.04,
        val centroidDominanceThreshold: Double = 0.45,
        val signalThreshold: Double = 0.16,
        val maxPeakCandidates: Int = 8,
        val maxCandidates: Int = 8,
        val minDistinctReasons: Int = 3,
        val overlapThreshold: Double = 0.62,
        val shortVideoMinClipMs: Long = 1_500L,
        val secondarySamplingEnabled: Boolean = true,
        val secondarySignalThresholdScale: Double = 0.85,
        val secondaryNoPrimaryThresholdScale: Double = 0.72,
        val secondaryMinSignalSpacingMs: Long = 500L,
        val secondaryProgressEmitInterval: Int = 4,
        val primaryPhaseProgressCap: Float = 0.82f,
        val secondaryGlobalMaxAddedSamples: Int = 0,
        val secondaryNoPrimaryMaxAddedSamples: Int = 0,
        val secondaryDenseMaxSamplesPerWindow: Int = 0,
        val minAdaptiveProbeCount: Int = 10,
        val bootstrapSplitDepth: Int = 2,
        val adaptiveMinWindowMs: Long = 1_200L,
        val adaptiveForceSplitWindowMs: Long = 12_000L,
        val adaptivePeakSplitThreshold: Double = 0.26,
        val adaptiveAverageSplitThreshold: Double = 0.12,
        val adaptiveEdgeSplitThreshold: Double = 0.18,
        val adaptiveProbeCountShort: Int = 8,
        val adaptiveProbeCountMedium: Int = 12,
        val adaptiveProbeCountLong: Int = 16,
        val adaptiveMediumProbeThresholdMs: Long = 60_000L,
        val adaptiveMaxWindowMs: Long = 180_000L,
        val adaptiveMaxSplitDepth: Int = 4,
        val adaptiveLongWindowMs: Long = 20_000L,
        val adaptiveMaxProbeCount: Int = 7,
        val samplingMode: AdaptiveSamplingMode = AdaptiveSamplingMode.UNIFORM,
        val goldenMaxSampleCount: Int = 180,
        val goldenMinDepth: Int = 3,
        val goldenWindowMs: Long = 12_000L,
        val goldenSplitThreshold: Double = 0.035,
        val goldenRatioLimit: Double = 2.0,
        val goldenRefineEnabled: Boolean = true,
        val goldenRefineDepth: Int = 6,
        val goldenMaxWindowMs: Long = 24_000L,
        val uniformFallbackEnabled: Boolean = true,
        val uniformWindowMs: Long = 20_000L,
        val uniformStepMs: Long = 110L,
        val uniformMinStepMs: Long = 200L,
        val uniformMaxStepMs: Long = 1_000L,
        val uniformSkipCount: Int = 0,
        val tailWindowMs: Long = 15_000L,
        val tailThreshold: Double = 0.15,
        val tailMinSamples: Int = 2,
        val tailScale: Double = 0.78,
        val tailBlend: Double = 0.27,
        val tailDepth: Int = 1,
        val tailMinSpanMs: Long = 160L,
        val tailMaxSpanMs: Long = 640L,
        val tailRatio: Double = 0.72,
        val tailOffset: Double = 0.55,
        val tailRetryCount: Int = 2,
        val tailCapMs: Long = 45_000L,
        val tailLimit: Int = 2,
        val edgeWindowMs: Long = 900L,
        val edgeStepMs: Long = 500L,
        val edgeSampleCount: Int = 56,
        val edgeMaxSampleCount: Int = 4,
        val edgeDepth: Int = 18,
        val edgeMinCount: Int = 2,
        val edgeRetryCount: Int = 6,
        val edgeThreshold: Double = 0.12,
        val edgeBlend: Float = 0.38f,
        val edgeEnabled: Boolean = true,
        val finalWindowMs: Long = 900L,
        val finalStepMs: Long = 6_000L,
        val finalDenseEnabled: Boolean = false,
        val finalScale: Double = 1.0,
        val finalCount: Int = 8,
        val finalMinMs: Long = 3_000L,
        val finalMaxMs: Long = 30_000L,
        val finalThreshold: Double = 0.3,
    )

    /**
     * The sampling strategies a RecallConfig can select. RecallConfig.samplingMode defaults to
     * UNIFORM, so GOLDEN_RECURSIVE takes effect only when a caller passes it explicitly. The
     * golden* settings in RecallConfig carry that mode's name, and the uniform* settings carry
     * this one's.
     */
    enum class AdaptiveSamplingMode {
        // The default strategy, since RecallConfig.samplingMode starts here.
        UNIFORM,
        GOLDEN_RECURSIVE,
    }

}
