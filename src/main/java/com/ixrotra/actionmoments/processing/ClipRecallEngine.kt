/*
 * Turns a video URI into a list of candidate clips. All public recall entry points funnel into
 * recallInternal and differ only in whether a progress callback, a preference template or a
 * continuation checkpoint is passed. recallInternal opens a MediaMetadataRetriever and resolves
 * the duration. For videos of 4 000 ms or less it returns one whole-video clip; otherwise it may
 * scan audio first, then hands the retriever to buildRecallV2, and it releases the retriever when
 * that call returns or throws. The strategy and peak helpers draw their tuning from RecallConfig,
 * and the ForTest wrappers convert TestCandidate and TestSamplingWindow to the pipeline's internal
 * types and back.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.analysis.FlatRecallSignalPolicy
import com.ixrotra.actionmoments.processing.analysis.RecallSignalPolicy
import com.ixrotra.actionmoments.ui.AnalysisSubstage

/**
 * 片段召回引擎：读取视频时长后，短视频整段作为单个候选返回，
 * 其余视频交给 [buildRecallV2] 流水线生成候选。
 */
class ClipRecallEngine(
    private val context: Context,
    internal val config: RecallConfig = RecallConfig(),
    internal val signalPolicy: RecallSignalPolicy = FlatRecallSignalPolicy
) {

    /**
     * Private constants: one golden-ratio fraction, six analysis-type labels and three remote
     * cohort keys, kept as fixed strings so every user compares against the same values.
     */
    private companion object {
        const val GOLDEN_RATIO = 0.6180339887498949
        const val ANALYSIS_TYPE_AUDIO_TEXTURE = "音频纹理"
        const val ANALYSIS_TYPE_CENTROID_JUMP = "中心点跳变"
        const val ANALYSIS_TYPE_MOTION = "动作强度"
        const val ANALYSIS_TYPE_MOTION_REGION = "局部运动区域"
        const val ANALYSIS_TYPE_PERSON_MOTION = "人物动作"
        const val ANALYSIS_TYPE_CAMERA_MOTION = "镜头运动"
        const val REMOTE_COHORT_FIXED_GOLDEN = "fixed_golden"
        const val REMOTE_COHORT_FIXED_SYNC = "fixed_sync"
        const val REMOTE_COHORT_FULL_ANALYSIS = "full_analysis"
    }

    /**
     * Set to null at the very start of every recallInternal call, before the data source is
     * opened, so a checkpoint left by an earlier recall is not still visible while a new one runs
     * or after it fails early.
     */
    internal var latestContinuationCheckpoint: RecallContinuationCheckpoint? = null

    /**
     * The filters, template engine, rerank engine and audio scanner are built once per engine and
     * shared by every recall made through this instance, so any state they hold outlives a single
     * call.
     */
    internal val qualityFilter = ClipQualityFilter()
    internal val duplicationFilter = ClipDuplicationFilter()
    internal val templateEngine = PreferenceTemplateEngine()
    internal val aiRerankEngine = AiRerankEngine()
    /**
     * The scanner holds the same Context the engine was given; recallInternal calls it directly
     * only when audio is scanned up front.
     */
    internal val audioScanner = AudioEnergyScanner(context)

    /** 同步召回常用入口（等价于无进度回调）。 */
    fun recall(uri: Uri): List<CandidateClip> =
        recallInternal(
            uri = uri,
            onPartial = null,
            template = PreferenceTemplateEngine.Template.NEUTRAL,
            continuationCheckpoint = null
        )

    /** 流式召回：通过 onPartial 回传阶段性结果。 */
    fun recallStreaming(
        uri: Uri,
        onPartial: (PartialRecall) -> Unit
    ): List<CandidateClip> =
        recallInternal(
            uri = uri,
            onPartial = onPartial,
            template = PreferenceTemplateEngine.Template.NEUTRAL,
            continuationCheckpoint = null
        )

    /** 按偏好模板召回（不发射流式增量）。 */
    fun recallWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL
    ): List<CandidateClip> =
        recallInternal(
            uri = uri,
            onPartial = null,
            template = template,
            continuationCheckpoint = null
        )

    /** 流式 + 模板。 */
    fun recallStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL,
        onPartial: (PartialRecall) -> Unit
    ): List<CandidateClip> =
        recallInternal(
            uri = uri,
            onPartial = onPartial,
            template = template,
            continuationCheckpoint = null
        )

    /** 从续跑检查点继续流式召回。 */
    internal fun continueRecallStreamingWithTemplate(
        uri: Uri,
        checkpoint: RecallContinuationCheckpoint,
        template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL,
        onPartial: (PartialRecall) -> Unit
    ): List<CandidateClip> = recallInternal(
        uri = uri,
        onPartial = onPartial,
        template = template,
        continuationCheckpoint = checkpoint
    )

    // ─── 核心管线 ─────────────────────────────────────────────────────────────

    private fun recallInternal(
        uri: Uri,
        onPartial: ((PartialRecall) -> Unit)?,
        template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL,
        continuationCheckpoint: RecallContinuationCheckpoint? = null
    ): List<CandidateClip> {
        // Created outside the try so the finally block can always release it, including on the
        // short-video early return and when setting the data source or building candidates throws.
        val retriever = MediaMetadataRetriever()
        latestContinuationCheckpoint = null
        try {
            // The data source is set before the duration lookup so the retriever can serve as the
            // fallback source for the duration and can then be passed, already opened, to
            // buildRecallV2.
            retriever.setDataSourceCompat(context, uri)
            // The cached duration is used only when it is positive; otherwise the retriever's
            // duration key is parsed. A missing or unparsable key gives 0, which takes the
            // short-video branch below and yields a single clip from 0 to 0 ms.
            val durationMs = AnalysisMediaMetadataCache.readDurationMs(context, uri)
                .takeIf { it > 0L }
                ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: 0L

            // 短视频：直接整段作为单个候选
            if (durationMs <= 4_000L) {
                // The whole duration becomes one clip with the fixed id "clip-1" and score 62; for
                // a 3 500 ms video that is one clip from 0 to 3 500 ms. No filtering, ranking or
                // template step runs on this path.
                val singleClip = listOf(
                    CandidateClip(
                        id = "clip-1",
                        startMs = 0L,
                        endMs = durationMs,
                        reason = "整段推荐",
                        score = 62
                    )
                )
                // Only a streaming caller gets this one event, at progress 1f. Of the fifteen
                // positional diagnostics, the generated, post-NMS, post-diversified and final
                // counts are set to 1; the rest are zero or false.
                onPartial?.invoke(
                    PartialRecall(
                        progress = 1f,
                        clips = singleClip,
                        diagnostics = PipelineDiagnostics(
                            0, 0, 0, 1, 1, 1, 0, 0, 0, 0, false, 0, false, 0, 1
                        )
                    )
                )
                // Returning from inside the try still runs the finally block, so the retriever is
                // released here as well.
                return singleClip
            }

            // The sampling policy decides whether audio is used at all; deferral is decided
            // separately, and it also depends on whether a progress callback was supplied.
            val shouldScanAudio = ClipRecallSamplingPolicy.shouldScanAudio(uri, config)
            val deferAudioScan = ClipRecallSamplingPolicy.shouldDeferAudioScan(
                uri = uri,
                streamAnalysisExpected = onPartial != null,
                config = config
            )

            // Audio is scanned before the pipeline starts only when scanning is wanted and not
            // deferred. The deferAudioScan flag is passed to buildRecallV2 as well, so the
            // pipeline can tell a deferred scan from no scan.
            val initialAudioScan = if (shouldScanAudio && !deferAudioScan) {
                audioScanner.scan(
                    uri = uri,
                    durationMs = durationMs,
                    config = ClipRecallSamplingPolicy.resolveAudioScanConfig(uri, config)
                )
            } else {
                // 不扫描或延后扫描音频时，先以空音频结果进入流水线。
                AudioEnergyScanner.ScanResult(
                    buckets = emptyList(),
                    bucketMs = 500L
                )
            }

            // The retriever is released in the finally block as soon as buildRecallV2 returns, so
            // nothing that buildRecallV2 keeps may go on using it after the call.
            return buildRecallV2(
                uri = uri,
                durationMs = durationMs,
                retriever = retriever,
                onPartial = onPartial,
                template = template,
                audioScan = initialAudioScan,
                deferAudioScan = deferAudioScan,
                continuationCheckpoint = continuationCheckpoint
            )
        } finally {
            // Runs on every exit path. This means each recallInternal call owns exactly one
            // retriever, and no retriever is shared across recalls.
            retriever.release()
        }
    }

    // ─── 局部峰值采样 ─────────────────────────────────────────────────────────

    internal fun pickLocalPeaks(signals: List<SignalPoint>): List<SignalPoint> {
        // Empty input short-circuits, so selectPeakIndices never receives an empty list from here.
        if (signals.isEmpty()) return emptyList()
        val strengths = signals.map { it.strength }
        val peakIndices = selectPeakIndices(strengths)
        // Indices are mapped back to the original points, so the result is ordered by strength,
        // strongest first, not by time, and holds at most maxPeakCandidates points once there are
        // three or more signals.
        return peakIndices.map { signals[it] }
    }

    // ─── 策略解析 ─────────────────────────────────────────────────────────────

    internal fun resolveStrategy(durationMs: Long): RecallStrategy = when {
        // Thresholds are exclusive: with defaults, 15 000 ms is already the middle band and 60
        // 000 ms the long band.
        durationMs < config.shortThresholdMs -> RecallStrategy(
            segmentPercent = 24L,
            sampleStepMs   = 1_200L,
            maxCandidates  = 5,
            anchorFractions = listOf(0.20, 0.50, 0.80)
        )
        // Only the middle band takes the segment percent, sample step and candidate cap from
        // config; the short and long bands use fixed values. The four anchor fractions here are
        // the centres of four equal quarters of the video. For example, 40 000 ms with defaults
        // gives 18%, 1 800 ms steps and up to 8 candidates.
        durationMs < config.longThresholdMs -> RecallStrategy(
            segmentPercent = config.segmentPercent,
            sampleStepMs   = config.sampleStepMs,
            maxCandidates  = config.maxCandidates,
            anchorFractions = listOf(0.125, 0.375, 0.625, 0.875)
        )
        else -> RecallStrategy(
            segmentPercent = 14L,
            sampleStepMs   = 2_400L,
            maxCandidates  = 10,
            anchorFractions = listOf(0.10, 0.28, 0.46, 0.64, 0.82)
        )
    }

    /**
     * Percent of duration, clamped. Defaults: 40 000 ms at 18% gives 7 200 ms; 12 000 ms at 24%
     * gives 2 880; 200 000 ms at 14% gives 28 000, clamped to 8 000. Integer division truncates
     * before the clamp.
     */
    internal fun computeSegmentMs(
        durationMs: Long,
        strategy: RecallStrategy
    ): Long =
        ((durationMs * strategy.segmentPercent) / 100L)
            .coerceIn(config.minSegmentMs, config.maxSegmentMs)

    /**
     * The Long quotient is cast to Int before clamping. Defaults: 40 000 / 1 800 gives 22; 10 000 /
     * 1 200 gives 8, clamped to 12.
     */
    internal fun computeSampleCount(
        durationMs: Long,
        strategy: RecallStrategy
    ): Int =
        (durationMs / strategy.sampleStepMs).toInt()
            .coerceIn(config.minSampleCount, config.maxSampleCount)

    /**
     * Returns indices into strengths, strongest first. With fewer than three values there are no
     * interior points to test, so every index is returned by strength; that path yields at most
     * two indices and does not apply maxPeakCandidates.
     */
    internal fun selectPeakIndices(strengths: List<Double>): List<Int> {
        if (strengths.isEmpty()) return emptyList()
        if (strengths.size < 3) {
            return strengths.indices.sortedByDescending { strengths[it] }.take(4)
        }

        val peaks = mutableListOf<Int>()
        // Only interior indices are tested, so the first and last values are never local peaks
        // once there are three or more. Because the comparison uses >=, every point of a flat top
        // counts: [0.2, 0.5, 0.5, 0.1] yields peaks at indices 1 and 2.
        for (index in 1 until strengths.lastIndex) {
            if (strengths[index] >= strengths[index - 1] &&
                strengths[index] >= strengths[index + 1]
            ) {
                peaks += index
            }
        }

        // A strictly rising or falling series such as [0.1, 0.2, 0.3] has no interior peak, so
        // every index becomes a candidate and the strongest are kept instead.
        val candidates = if (peaks.isEmpty()) strengths.indices.toList() else peaks
        // sortedByDescending is stable, so equal strengths keep their index order, and the earlier
        // index wins a tie at the cut-off.
        return candidates
            .sortedByDescending { strengths[it] }
            .take(config.maxPeakCandidates)
    }

    // ─── 内部辅助类型 ─────────────────────────────────────────────────────────

    data class RecallStrategy(
        val segmentPercent: Long,
        val sampleStepMs: Long,
        val maxCandidates: Int,
        val anchorFractions: List<Double>
    )

    // Tuning values for clip recall; omitted constructor arguments fall back to their defaults.
    /**
     * coerceIn throws if a min exceeds its max, so minSegmentMs must not exceed maxSegmentMs and
     * minSampleCount must not exceed maxSampleCount.
     *
     * Times are in milliseconds and percentiles are fractions from 0 to 1. The dense exit
     * percentile sits below the enter percentile, so a window stays dense until density falls
     * clearly below the level that made it dense, which stops it switching back and forth.
     */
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
        val personActionPrimaryThreshold: Float = 0.22f,
        val personActionReasonThreshold: Float = 0.16f,
        val personActionSupportThreshold: Float = 0.12f,
        val personActionReasonSupportThreshold: Float = 0.08f,
        val personActionCentroidThreshold: Float = 0.30f,
        val personActionVisualTolerance: Float = 0.18f,
        val personActionSupportMotionThreshold: Float = 0.14f,
        val personSupportMinSamples: Int = 3,
        val personSupportSparseSampleScale: Float = 0.55f,
        val personSupportMaxAffinityBlend: Float = 0.60f,
        val cameraMotionPrimaryThreshold: Float = 0.5f,
        val cameraMotionReasonThreshold: Float = 0.42f,
        val cameraMotionMaxPersonSupport: Float = 0.22f,
        val cameraMotionMaxCentroid: Float = 0.22f,
        val cameraMotionSignalThreshold: Float = 0.60f,
        val personNeighborhoodFloor: Double = 0.08,
        val personVerticalContinuityBoost: Double = 0.5,
        val motionCoverageNormScale: Double = 0.22,
        val motionCoverageThreshold: Double = 0.04,
        val centroidDominanceThreshold: Double = 0.45,
        val signalThreshold: Double = 0.12,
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
        val videoTailPercentile: Double = 0.95,
        /** Set by BaselineScanner's configs; no stage reads it. */
        val debugSampleLogging: Boolean = false,
        val streamingPartialEnabled: Boolean = true,
        val adaptiveCandidateCount: Int = 0,
        val mergeGapSamples: Int = 0
    ) {
        // Shifts the detection thresholds by the learned bias, keeping each one inside its allowed range.
        fun applyBias(bias: LocalParamBias): RecallConfig {
            // A neutral bias returns this same instance instead of a copy.
            if (bias.isNeutral()) return this
            // Each threshold is lowered by its bias, and the reason thresholds move by only 0.8 of
            // the bias. With personActionBias 0.1 the primary threshold goes from 0.22 to 0.12 and
            // the reason threshold from 0.16 to 0.08. A bias of 0.3 would push the primary
            // threshold to -0.08, which the clamp raises to 0.05. All other fields are copied
            // unchanged.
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

        // Replaces the generated hash with the usual multiply-by-31 chain. debugSampleLogging,
        // streamingPartialEnabled, adaptiveCandidateCount and mergeGapSamples are not mixed in, so
        // configs that differ only in those fields hash alike. The generated equals still compares
        // every constructor property, so equal configs always share a hash. A new property is left
        // out of the hash unless a line is added here.
        override fun hashCode(): Int {
            var result = segmentPercent.hashCode()
            result = 31 * result + minSegmentMs.hashCode()
            result = 31 * result + maxSegmentMs.hashCode()
            result = 31 * result + sampleStepMs.hashCode()
            // Int fields are added directly, since an Int's hashCode is its own value; Long,
            // Double, Float, Boolean and enum fields go through hashCode().
            result = 31 * result + sampleFrameSizePx
            result = 31 * result + remoteSampleFrameSizePx
            result = 31 * result + remoteSyncFrameCacheBucketMs.hashCode()
            result = 31 * result + remoteAudioBucketMs.hashCode()
            result = 31 * result + remoteAudioMinFramesPerBucket
            result = 31 * result + remoteAudioSmoothingRadius
            result = 31 * result + remoteAudioMaxScanBytes.hashCode()
            result = 31 * result + remoteAudioSignalsEnabled.hashCode()
            result = 31 * result + partialEmitInterval
            result = 31 * result + minSampleCount
            result = 31 * result + maxSampleCount
            result = 31 * result + shortThresholdMs.hashCode()
            result = 31 * result + longThresholdMs.hashCode()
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
            result = 31 * result + densityBinCount
            result = 31 * result + minAdaptiveCandidates
            result = 31 * result + maxAdaptiveCandidates
            result = 31 * result + signalPerExtraCandidate
            result = 31 * result + activeBinsPerExtraCandidate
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
            return result
        }
    }

    /**
     * Chooses how adaptive sampling spreads its probes; RecallConfig defaults to GOLDEN_RECURSIVE.
     */
    enum class AdaptiveSamplingMode {
        UNIFORM,
        GOLDEN_RECURSIVE
    }

    /**
     * The event passed to onPartial. The short-video path sends a single one at progress 1f;
     * diagnostics default to EMPTY and substage to null when not given.
     */
    data class PartialRecall(
        val progress: Float,
        val clips: List<CandidateClip>,
        val diagnostics: PipelineDiagnostics = PipelineDiagnostics.EMPTY,
        val substage: AnalysisSubstage? = null
    )

    /**
     * The first fifteen fields have no defaults and are passed by position in both the short-video
     * path and EMPTY. Fourteen of them are Int, so reordering those fields would still compile
     * while silently moving counts into the wrong slots.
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
             * All fifteen required values are zero or false, and every later field keeps its
             * default. This is what PartialRecall uses when no diagnostics are given.
             */
            val EMPTY = PipelineDiagnostics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, false, 0, 0)
        }
    }

    // ─── 测试专用方法 ─────────────────────────────────────────────────────────
    //
    // 以下方法将 RawCandidate 与 TestCandidate 互相转换，
    // 使同 package 的测试代码可直接验证 NMS / 多样性逻辑。

    /**
     * 测试专用：包装 NMS（非极大值抑制）算法。
     *
     * @param candidates 输入候选列表
     * @param maxCandidates 最大保留数量
     * @return 抑制后的候选列表
     */
    internal fun suppressForTest(
        candidates: List<TestCandidate>,
        maxCandidates: Int = config.maxCandidates
    ): List<TestCandidate> {
        // Each TestCandidate maps field for field to RawCandidate and back, so tests see the same
        // four values the suppression step kept. The overlap threshold always comes from config;
        // only the cap can be overridden.
        val raw = candidates.map { RawCandidate(it.startMs, it.endMs, it.score, it.reason) }
        return nonMaximumSuppression(raw, maxCandidates, config.overlapThreshold)
            .map { TestCandidate(it.startMs, it.endMs, it.score, it.reason) }
    }

    /**
     * 测试专用：包装多样性保证算法。
     *
     * @param candidates 输入候选列表
     * @param maxCandidates 最大保留数量
     * @param minDistinctReasons 最少需要的不同原因标签数
     * @return 多样性处理后的候选列表
     */
    internal fun diversifyForTest(
        candidates: List<TestCandidate>,
        maxCandidates: Int = config.maxCandidates,
        minDistinctReasons: Int = config.minDistinctReasons
    ): List<TestCandidate> {
        // The reason-diversity step runs on the same field-for-field conversion, with the cap and
        // the distinct-reason minimum both overridable by the caller.
        val raw = candidates.map { RawCandidate(it.startMs, it.endMs, it.score, it.reason) }
        return diversifyByReason(raw, maxCandidates, minDistinctReasons)
            .map { TestCandidate(it.startMs, it.endMs, it.score, it.reason) }
    }

    /**
     * The result is nullable because createCandidateClip may return no clip; the index is passed
     * through unchanged.
     */
    internal fun mapCandidateForTest(index: Int, candidate: TestCandidate): CandidateClip? {
        return createCandidateClip(index, RawCandidate(candidate.startMs, candidate.endMs, candidate.score, candidate.reason))
    }

    internal fun mergeDenseForTest(
        candidates: List<TestCandidate>,
        maxGapMs: Long = config.denseMergeGapMs,
        maxMergedClipMs: Long = config.maxMergedClipMs
    ): List<TestCandidate> {
        // denseMergeEnabled is always read from config, so a test can override only the gap and
        // the maximum merged length, not whether merging is on.
        return mergeDenseCandidates(
            candidates.map { RawCandidate(it.startMs, it.endMs, it.score, it.reason) },
            config.denseMergeEnabled,
            maxGapMs,
            maxMergedClipMs
        ).map { TestCandidate(it.startMs, it.endMs, it.score, it.reason) }
    }

    /**
     * Each point carries only a time and a motion value; the two middle SamplePoint fields are
     * always 0.0, so the windows here are built from motion alone.
     */
    internal fun buildSamplingWindowsForTest(points: List<Pair<Long, Double>>, durationMs: Long): List<TestSamplingWindow> {
        // Each point carries only a time and a motion value; the other sample fields stay at zero.
        val samples = points.map { (timeMs, motion) ->
            ClipQualityFilter.SamplePoint(timeMs, 0.0, 0.0, motion)
        }
        // Only start, end and the dense flag are copied out, matching the three fields
        // TestSamplingWindow holds.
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
        // A negative count is clamped to zero. Each synthetic signal has strength 0.5 and reason
        // MOTION_SHIFT, spaced 1 000 ms apart, so signalCount 3 gives signals at 0, 1 000 and 2
        // 000 ms.
        val syntheticSignals = List(signalCount.coerceAtLeast(0)) { index ->
            SignalPoint(index * 1_000L, 0.5, SignalReason.MOTION_SHIFT)
        }
        // The test windows become SamplingWindow with the same start, end and dense flag; the
        // strategy, duration and density bins are passed through untouched.
        return computeAdaptiveCandidateBudget(
            strategy,
            durationMs,
            syntheticSignals,
            samplingWindows.map { window -> SamplingWindow(window.startMs, window.endMs, window.dense) },
            densityBins
        )
    }

    /**
     * 测试用候选类，与 RawCandidate 字段一一对应。
     * Nothing here checks that startMs precedes endMs or that scores fall in any range.
     */
    data class TestCandidate(
        val startMs: Long,
        val endMs: Long,
        val score: Int,
        val reason: String
    )

    /**
     * Mirrors the start, end and dense flag that the test helpers read from, and rebuild into,
     * SamplingWindow. No rule ties start to end here.
     */
    data class TestSamplingWindow(
        val startMs: Long,
        val endMs: Long,
        val dense: Boolean
    )
}
