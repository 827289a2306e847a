package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.analysis.FlatRecallSignalPolicy
import com.ixrotra.actionmoments.processing.analysis.RecallSignalPolicy

/**
 * 片段召回引擎：读取视频时长后，短视频整段作为单个候选返回，
 * 其余视频交给 [buildRecallV2] 流水线生成候选。
 */
class ClipRecallEngine(
    private val context: Context,
    internal val config: RecallConfig = RecallConfig(),
    internal val signalPolicy: RecallSignalPolicy = FlatRecallSignalPolicy
) {

    private companion object {
        const val GOLDEN_RATIO = 0.6180339887498949
    }

    internal var latestContinuationCheckpoint: RecallContinuationCheckpoint? = null

    internal val qualityFilter = ClipQualityFilter()
    internal val duplicationFilter = ClipDuplicationFilter()
    internal val templateEngine = PreferenceTemplateEngine()
    internal val aiRerankEngine = AiRerankEngine()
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
        val retriever = MediaMetadataRetriever()
        // Cleared on every call so a checkpoint left by an earlier recall is never read as
        // belonging to this one; only buildRecallV2 can set a new one.
        latestContinuationCheckpoint = null
        try {
            setDataSourceCompat(retriever, context, uri)
            // The cached duration wins only when positive; a 0 or negative cache value falls back
            // to the retriever's metadata, and a missing or non-numeric value there gives 0.
            val durationMs = AnalysisMediaMetadataCache.readDurationMs(context, uri)
                .takeIf { it > 0L }
                ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: 0L

            // 短视频：直接整段作为单个候选
            if (durationMs <= 4_000L) {
                val singleClip = listOf(
                    CandidateClip(
                        id = "clip-1",
                        startMs = 0L,
                        endMs = durationMs,
                        reason = "整段推荐",
                        score = 62
                    )
                )
                onPartial?.invoke(
                    PartialRecall(
                        progress = 1f,
                        clips = singleClip,
                        diagnostics = PipelineDiagnostics(
                            0, 0, 0, 1, 1, 1, 0, 0, 0, 0, false, 0, false, 0, 1
                        )
                    )
                )
                return singleClip
            }

            val shouldScanAudio = ClipRecallSamplingPolicy.shouldScanAudio(uri, config)
            val deferAudioScan = ClipRecallSamplingPolicy.shouldDeferAudioScan(
                uri = uri,
                hasProgressCallback = onPartial != null,
                config = config
            )

            // Audio is scanned up front only when scanning is wanted and not deferred; otherwise
            // the pipeline starts with no segments and deferAudioScan tells it to scan later.
            val initialAudioScan = if (shouldScanAudio && !deferAudioScan) {
                audioScanner.scan(
                    uri = uri,
                    durationMs = durationMs,
                    config = ClipRecallSamplingPolicy.resolveAudioScanConfig(uri, config)
                )
            } else {
                // 不扫描或延后扫描音频时，先以空音频结果进入流水线。
                AudioEnergyScanner.ScanResult(
                    segments = emptyList(),
                    scannedWindowMs = 500L
                )
            }

            return buildRecallV2(
                uri = uri,
                durationMs = durationMs,
                retriever = retriever,
                onPartial = onPartial,
                template = template,
                initialAudioScan = initialAudioScan,
                deferAudioScanToBackground = deferAudioScan,
                continuationCheckpoint = continuationCheckpoint
            )
        } finally {
            // Runs on every exit, including the short-video early return and any exception from
            // setDataSourceCompat, so the retriever is released exactly once per call.
            retriever.release()
        }
    }

    // ─── 局部峰值采样 ─────────────────────────────────────────────────────────

    internal fun pickLocalPeaks(signals: List<SignalPoint>): List<SignalPoint> {
        if (signals.isEmpty()) return emptyList()
        val strengths = signals.map { it.strength }
        val peakIndices = selectPeakIndices(strengths)
        return peakIndices.map { signals[it] }
    }

    // ─── 策略解析 ─────────────────────────────────────────────────────────────

    internal fun resolveStrategy(durationMs: Long): RecallStrategy = when {
        // Thresholds are exclusive: with defaults, 30 000 ms is already the middle band and 120
        // 000 ms the long band.
        durationMs < config.shortThresholdMs -> RecallStrategy(
            segmentPercent = 24L,
            sampleStepMs   = 1_200L,
            maxClips       = 5,
            sparseOffsets  = listOf(0.20, 0.50, 0.80)
        )
        durationMs < config.longThresholdMs -> RecallStrategy(
            segmentPercent = config.segmentPercent,
            sampleStepMs   = config.sampleStepMs,
            maxClips       = config.maxCandidates,
            sparseOffsets  = listOf(0.125, 0.375, 0.625, 0.875)
        )
        else -> RecallStrategy(
            segmentPercent = 14L,
            sampleStepMs   = 2_400L,
            maxClips       = 10,
            sparseOffsets  = listOf(0.10, 0.28, 0.46, 0.64, 0.82)
        )
    }

    /**
     * Percent of duration, clamped. Defaults: 60 000 ms at 18% gives 10 800 ms; 20 000 ms at 24%
     * gives 4 800; 200 000 ms at 14% gives 28 000, clamped to 20 000. Integer division truncates
     * before the clamp.
     */
    internal fun computeSegmentMs(
        durationMs: Long,
        strategy: RecallStrategy
    ): Long =
        ((durationMs * strategy.segmentPercent) / 100L)
            .coerceIn(config.minSegmentMs, config.maxSegmentMs)

    /**
     * The Long quotient is cast to Int before clamping. Defaults: 60 000 / 1 800 gives 33, clamped
     * to 18; 10 000 / 1 200 gives 8.
     */
    internal fun computeSampleCount(
        durationMs: Long,
        strategy: RecallStrategy
    ): Int =
        (durationMs / strategy.sampleStepMs).toInt()
            .coerceIn(config.minSampleCount, config.maxSampleCount)

    internal fun selectPeakIndices(strengths: List<Double>): List<Int> {
        if (strengths.isEmpty()) return emptyList()
        if (strengths.size < 3) {
            // With one or two values there is no interior point to test, so all indices are
            // returned strongest first; take(4) never trims here and maxPeakCandidates is not
            // applied.
            return strengths.indices.sortedByDescending { strengths[it] }.take(4)
        }

        val peaks = mutableListOf<Int>()
        // Only interior indices are tested, so the first and last samples can never be peaks.
        // Using >= on both sides keeps every point of a plateau, e.g. [1, 3, 3, 1] gives peaks 1
        // and 2.
        for (index in 1 until strengths.lastIndex) {
            if (strengths[index] >= strengths[index - 1] &&
                strengths[index] >= strengths[index + 1]
            ) {
                peaks += index
            }
        }

        // A strictly monotonic series has no interior peak; falling back to every index still
        // returns the strongest samples rather than nothing.
        val candidates = if (peaks.isEmpty()) strengths.indices.toList() else peaks
        return candidates
            .sortedByDescending { strengths[it] }
            .take(config.maxPeakCandidates)
    }

    // ─── 内部辅助类型 ─────────────────────────────────────────────────────────

    data class RecallStrategy(
        val segmentPercent: Long,
        val sampleStepMs: Long,
        val maxClips: Int,
        val sparseOffsets: List<Double>
    )

    /**
     * coerceIn throws if a min exceeds its max, so minSegmentMs must not exceed maxSegmentMs and
     * minSampleCount must not exceed maxSampleCount.
     */
    data class RecallConfig(
        val shortThresholdMs: Long = 30_000L,
        val longThresholdMs: Long = 120_000L,
        val segmentPercent: Long = 18L,
        val sampleStepMs: Long = 1_800L,
        val minSegmentMs: Long = 4_500L,
        val maxSegmentMs: Long = 20_000L,
        val minSampleCount: Int = 4,
        val maxSampleCount: Int = 18,
        val maxPeakCandidates: Int = 6,
        val maxCandidates: Int = 5,
        val overlapThreshold: Double = 0.3,
        val minClipGapMs: Long = 2_000L,
        val minDistinctReasons: Int = 3,
        val targetClipLengthMs: Long = 4_000L
    )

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
        /**
         * Fields map one to one in both directions, so a test sees exactly what
         * nonMaximumSuppression keeps, in its output order.
         */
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
        val raw = candidates.map { RawCandidate(it.startMs, it.endMs, it.score, it.reason) }
        return diversifyByReason(raw, maxCandidates, minDistinctReasons)
            .map { TestCandidate(it.startMs, it.endMs, it.score, it.reason) }
    }

    /** 测试用候选类，与 RawCandidate 字段一一对应。 */
    internal data class TestCandidate(
        val startMs: Long,
        val endMs: Long,
        val score: Double,
        val reason: String
    )
}
