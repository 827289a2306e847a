/*
 * Turns a video into a ranked list of candidate clips and reports staged progress along the way.
 * buildRecallV2 runs three stages in a fixed order: frame sampling through collectSignals, an
 * optional deferred audio scan whose signals are merged in, and a final candidate build.
 * buildCandidatesFromSignals does the candidate building at every stage. It makes raw candidates
 * from anchors, signal peaks and sparse windows, then thins, merges, filters, optionally re-scores
 * them and records diagnostics. buildRecallStageProgressModel sets each stage's share of the
 * overall progress. Each buildRecallV2 call overwrites the engine's latestContinuationCheckpoint.
 */
package com.ixrotra.actionmoments.processing

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.model.ClipSignalProfile
import com.ixrotra.actionmoments.ui.AnalysisSubstage

/**
 * Discounts an audio bucket's progress cost relative to one video sample of the same time span.
 */
private const val AUDIO_PROGRESS_COST_FACTOR = 0.25f

/**
 * Gives each stage a relative weight. For example, 120 audio buckets of 500 ms against a 1000 ms
 * video step give an audio weight of 120 × 0.5 × 0.25 = 15.
 */
internal fun buildRecallStageProgressModel(
    sampleCount: Int,
    audioBucketCount: Int,
    audioBucketMs: Long,
    videoSampleStepMs: Long,
    maxCandidates: Int,
    anchorCount: Int
): RecallStageProgressModel {
    // The divisor and the bucket length are floored at 1 so the ratio cannot divide by zero. A
    // count of zero, which is passed when no deferred scan is planned, makes the audio weight
    // exactly 0.
    val audioProgressWeight = (
        audioBucketCount.coerceAtLeast(0) *
            (audioBucketMs.coerceAtLeast(1L).toFloat() / videoSampleStepMs.coerceAtLeast(1L).toFloat()) *
            AUDIO_PROGRESS_COST_FACTOR
        )
    // The visual and finalizing weights are floored at 1, so those stages always keep a nonzero
    // share. The audio weight may be zero.
    return RecallStageProgressModel(
        visualWeight = sampleCount.coerceAtLeast(1).toFloat(),
        audioWeight = audioProgressWeight,
        finalizingWeight = (maxCandidates + anchorCount).coerceAtLeast(1).toFloat()
    )
}

/**
 * Returns only the final clips. Progress, partial clips and timing diagnostics reach the caller
 * only through onPartial, in substage order VIDEO_SAMPLING, then AUDIO_SCANNING when a deferred
 * scan runs, then FINALIZING_CANDIDATES.
 */
internal fun ClipRecallEngine.buildRecallV2(
    uri: Uri,
    durationMs: Long,
    retriever: MediaMetadataRetriever,
    onPartial: ((ClipRecallEngine.PartialRecall) -> Unit)?,
    template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL,
    audioScan: AudioEnergyScanner.ScanResult = AudioEnergyScanner.ScanResult(emptyList(), 500L),
    deferAudioScan: Boolean = false,
    continuationCheckpoint: RecallContinuationCheckpoint? = null
): List<CandidateClip> {
    // The strategy chosen from the duration fixes the segment length, the sample count, the
    // candidate cap and the anchors used below.
    val strategy = resolveStrategy(durationMs)
    val segmentMs = computeSegmentMs(durationMs, strategy)
    val sampleCount = computeSampleCount(durationMs, strategy)
    val sampleFrameSizePx = ClipRecallSamplingPolicy.resolveSampleFrameSizePx(uri, config)
    val frameRequestBucketMs = ClipRecallSamplingPolicy.resolveFrameRequestBucketMs(uri, config)
    val progressAudioScanPlanned = ClipRecallSamplingPolicy.shouldScanAudio(uri, config)
    val audioScanConfig = ClipRecallSamplingPolicy.resolveAudioScanConfig(uri, config)
    // The audio stage runs only when the caller asks to defer it and the sampling policy wants
    // audio for this uri. Otherwise only the audioScan argument handed to collectSignals supplies
    // audio.
    val deferredAudioStagePlanned = deferAudioScan && progressAudioScanPlanned
    // With no deferred stage, the estimate stays 0, so the progress model gives audio no weight.
    val estimatedAudioBuckets = if (deferredAudioStagePlanned) {
        ClipRecallSamplingPolicy.estimateAudioBucketCount(
            durationMs = durationMs,
            audioConfig = audioScanConfig
        )
    } else {
        0
    }
    val progressModel = buildRecallStageProgressModel(
        sampleCount = sampleCount,
        audioBucketCount = estimatedAudioBuckets,
        audioBucketMs = audioScanConfig.bucketMs,
        videoSampleStepMs = strategy.sampleStepMs,
        maxCandidates = strategy.maxCandidates,
        anchorCount = strategy.anchorFractions.size
    )
    // A checkpoint is only resumed when it was taken with the same sampling parameters.
    val resumeCheckpoint = continuationCheckpoint?.takeIf {
        it.durationMs == durationMs &&
            it.sampleFrameSizePx == sampleFrameSizePx &&
            it.frameRequestBucketMs == frameRequestBucketMs
    }
    // The progress lambda writes the last emitted visual partial here so it can be reused after
    // collection instead of rebuilding candidates.
    var latestPartial: ClipRecallEngine.PartialRecall? = null
    // Each return@collectSignals leaves only the lambda. A callback is emitted at completion, once
    // two primary samples exist, or under GOLDEN_RECURSIVE from the first sample. For example, one
    // sample at rate 0.3 in another mode is skipped.
    val collectionResult = collectSignals(
        durationMs = durationMs,
        sampleCount = sampleCount,
        retriever = retriever,
        audioScan = audioScan,
        sampleFrameSizePx = sampleFrameSizePx,
        frameRequestBucketMs = frameRequestBucketMs,
        onProgress = { partialVisual, progressRate ->
            if (onPartial == null) return@collectSignals
            val shouldEmit = progressRate >= 1f ||
                partialVisual.primarySampleTimes.size >= 2 ||
                (
                    config.adaptiveSamplingMode == ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE &&
                        partialVisual.primarySampleTimes.isNotEmpty()
                    )
            if (!shouldEmit) return@collectSignals
            val visualCandidates = buildCandidatesFromSignals(
                durationMs = durationMs,
                strategy = strategy,
                segmentMs = segmentMs,
                signals = partialVisual.signals,
                qualitySamples = partialVisual.qualitySamples,
                primarySampleTimes = partialVisual.primarySampleTimes,
                latestPrimarySampleTimeMs = partialVisual.latestPrimarySampleTimeMs,
                template = template
            )
            val partialRecall = ClipRecallEngine.PartialRecall(
                progress = progressModel.visualProgress(progressRate),
                clips = visualCandidates.clips,
                diagnostics = visualCandidates.diagnostics,
                substage = AnalysisSubstage.VIDEO_SAMPLING
            )
            latestPartial = partialRecall
            onPartial(partialRecall)
        },
        preferLocalitySampling = uri.isRemoteMediaUri() && config.remoteLocalityAwareSampling,
        continuationCheckpoint = resumeCheckpoint
    )
    val collection = collectionResult.collection
    // Saved on the engine so a later call with matching duration, frame size and bucket can resume
    // from it.
    latestContinuationCheckpoint = collectionResult.continuationCheckpoint

    // Used when nothing was emitted, because onPartial was null or no callback met the emit
    // condition. The candidates are then built from the complete collection and marked as full
    // visual progress.
    val basePartial = latestPartial ?: run {
        val visualCandidates = buildCandidatesFromSignals(
            durationMs = durationMs,
            strategy = strategy,
            segmentMs = segmentMs,
            signals = collection.signals,
            qualitySamples = collection.qualitySamples,
            primarySampleTimes = collection.primarySampleTimes,
            latestPrimarySampleTimeMs = collection.latestPrimarySampleTimeMs,
            template = template
        )
        ClipRecallEngine.PartialRecall(
            progress = progressModel.visualProgress(1f),
            clips = visualCandidates.clips,
            diagnostics = visualCandidates.diagnostics,
            substage = AnalysisSubstage.VIDEO_SAMPLING
        )
    }
    // Announces the start of the audio stage at 0 before the scan reports any progress.
    if (deferredAudioStagePlanned) {
        onPartial?.invoke(
            basePartial.copy(
                progress = progressModel.audioProgress(0f),
                substage = AnalysisSubstage.AUDIO_SCANNING
            )
        )
    }
    // Timing starts unconditionally but is only reported when deferAudioScan is set. If the policy
    // ruled out audio, that value covers almost no work.
    val deferredAudioStartedAtMs = SystemClock.elapsedRealtime()
    val mergedSignals = if (deferredAudioStagePlanned) {
        // The scan's progress keeps basePartial's clips and only advances the audio portion of the
        // bar.
        val deferredAudioScan = audioScanner.scan(
            uri = uri,
            durationMs = durationMs,
            config = audioScanConfig,
            onProgress = { progressRate ->
            onPartial?.invoke(
                basePartial.copy(
                    progress = progressModel.audioProgress(progressRate),
                    substage = AnalysisSubstage.AUDIO_SCANNING
                )
            )
            }
        )
        // The merge works on a mutable copy, so collection.signals keeps the visual-only signals.
        mergeAudioSignals(collection.signals.toMutableList(), deferredAudioScan, durationMs)
    } else {
        collection.signals
    }
    val deferredAudioScanMs = if (deferAudioScan) {
        SystemClock.elapsedRealtime() - deferredAudioStartedAtMs
    } else {
        0L
    }
    // This is sent even when no audio stage ran. It closes the audio range and switches the
    // substage before the final build.
    onPartial?.invoke(
        basePartial.copy(
            progress = progressModel.audioProgress(1f),
            substage = AnalysisSubstage.FINALIZING_CANDIDATES
        )
    )

    // Only the final candidate build is timed here. The sampling times come from the collection.
    val finalizingStartedAtMs = SystemClock.elapsedRealtime()
    val result = buildCandidatesFromSignals(
        durationMs = durationMs,
        strategy = strategy,
        segmentMs = segmentMs,
        signals = mergedSignals,
        qualitySamples = collection.qualitySamples,
        primarySampleTimes = collection.primarySampleTimes,
        latestPrimarySampleTimeMs = collection.latestPrimarySampleTimeMs,
        template = template
    )
    val finalizingElapsedMs = SystemClock.elapsedRealtime() - finalizingStartedAtMs
    // Timings are attached only to this last partial. The clip list itself carries no diagnostics.
    val finalDiagnostics = result.diagnostics.copy(
        primarySamplingMs = collection.primarySamplingMs,
        secondarySamplingMs = collection.secondarySamplingMs,
        deferredAudioScanMs = deferredAudioScanMs,
        candidateBuildMs = finalizingElapsedMs
    )
    onPartial?.invoke(
        ClipRecallEngine.PartialRecall(
            progress = progressModel.finalizingProgress(1f),
            clips = result.clips,
            diagnostics = finalDiagnostics,
            substage = AnalysisSubstage.FINALIZING_CANDIDATES
        )
    )
    return result.clips
}

/**
 * Builds candidates in a fixed order: anchors, peaks and sparse-window candidates; then
 * suppression, reason diversity, dense merging, quality and duplicate scoring; then, for a
 * non-NEUTRAL template, template and AI reranking.
 */
internal fun ClipRecallEngine.buildCandidatesFromSignals(
    durationMs: Long,
    strategy: ClipRecallEngine.RecallStrategy,
    segmentMs: Long,
    signals: List<SignalPoint>,
    qualitySamples: List<ClipQualityFilter.SamplePoint> = emptyList(),
    primarySampleTimes: List<Long> = emptyList(),
    latestPrimarySampleTimeMs: Long? = null,
    template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL
): CandidateBuildResult {
    val samplingWindows = buildSamplingWindows(qualitySamples, durationMs)
    val densityBins = buildDensityBins(qualitySamples, durationMs)
    // Dense windows become fractions of the duration. In a 60000 ms video, the window 15000–30000
    // maps to (0.25, 0.5), and values past either end clamp to 0 or 1.
    val denseWindowRatios = samplingWindows
        .filter { it.dense }
        .map { window ->
            val totalDuration = durationMs.coerceAtLeast(1L).toFloat()
            (window.startMs / totalDuration).coerceIn(0f, 1f) to
                (window.endMs / totalDuration).coerceIn(0f, 1f)
        }
    val safeDurationMs = durationMs.coerceAtLeast(1L).toFloat()
    // Repeated sample times collapse after the conversion, and sorting gives the ratios in
    // timeline order.
    val primarySampleRatios = primarySampleTimes
        .map { sampleTimeMs -> (sampleTimeMs / safeDurationMs).coerceIn(0f, 1f) }
        .distinct()
        .sorted()
    // An explicit latest time wins. Otherwise the last element of the list is used, which is not
    // necessarily the largest time.
    val latestSampleRatio = (latestPrimarySampleTimeMs ?: primarySampleTimes.lastOrNull())
        ?.let { sampleTimeMs -> (sampleTimeMs / safeDurationMs).coerceIn(0f, 1f) }
    val latestSampleTimeMs = latestPrimarySampleTimeMs ?: primarySampleTimes.lastOrNull()
    // This budget caps how many candidates survive suppression and diversification.
    val adaptiveCandidateBudget = computeAdaptiveCandidateBudget(
        strategy = strategy,
        durationMs = durationMs,
        signals = signals,
        samplingWindows = samplingWindows,
        densityBins = densityBins
    )
    val peaks = pickLocalPeaks(signals)
    val generated = mutableListOf<RawCandidate>()
    generated.addAll(
        buildAnchorCandidates(
            durationMs = durationMs,
            segmentMs = segmentMs,
            anchorFractions = strategy.anchorFractions
        )
    )
    generated.addAll(
        peaks.map { peak ->
            val start = (peak.centerMs - (segmentMs / 2)).coerceIn(0L, (durationMs - 1000L).coerceAtLeast(0L))
            val end = (start + segmentMs).coerceAtMost(durationMs)
            // A peak's score rises linearly from 58 with its strength. A strength of 0.5 gives 79,
            // and a strength of 1.0 gives 100, which clamps to 98.
            val score = (58 + peak.strength * 42).toInt().coerceIn(55, 98)
            val reason = when (peak.reason) {
                SignalReason.LUMA_JUMP -> ClipReasonIds.LUMA_JUMP
                SignalReason.CENTROID_JUMP -> ClipReasonIds.CENTROID_JUMP
                SignalReason.AUDIO_JUMP -> ClipReasonIds.AUDIO_JUMP
                SignalReason.AUDIO_SUSTAIN -> ClipReasonIds.AUDIO_SUSTAIN
                SignalReason.AUDIO_BREAKOUT -> ClipReasonIds.AUDIO_BREAKOUT
                else -> if (peak.cameraAffinity >= config.cameraMotionSignalThreshold) {
                    ClipReasonIds.CAMERA_MOTION
                } else {
                    ClipReasonIds.GENERIC_MOTION
                }
            }
            RawCandidate(start, end, score, reason)
        }
    )
    generated.addAll(
        buildSparseWindowMotionCandidates(
            durationMs = durationMs,
            segmentMs = segmentMs,
            samplingWindows = samplingWindows,
            qualitySamples = qualitySamples
        )
    )
    // Overlapping candidates are suppressed first. Diversification then keeps at least the
    // configured number of distinct reasons within the budget.
    val stabilized = nonMaximumSuppression(generated, adaptiveCandidateBudget, config.overlapThreshold)
    val diversified = diversifyByReason(stabilized, adaptiveCandidateBudget, config.minDistinctReasons)
        .sortedBy { it.startMs }
    val denseMerged = mergeDenseCandidates(
        candidates = diversified,
        denseMergeEnabled = config.denseMergeEnabled,
        maxGapMs = config.denseMergeGapMs,
        maxMergedClipMs = config.maxMergedClipMs
    )
    val noveltyInputRaw = denseMerged.mapIndexed { index, candidate ->
        val quality = qualityFilter.assess(candidate.startMs, candidate.endMs, qualitySamples)
        createCandidateClip(index, candidate, quality, signals)
    }
    // The filter returns suppressed ids, score adjustments and novelty bonuses, all keyed by the
    // ids created above.
    val noveltyResult = duplicationFilter.analyze(
        noveltyInputRaw.map {
            ClipDuplicationFilter.ClipFeature(
                id = it.id,
                startMs = it.startMs,
                endMs = it.endMs,
                score = it.score,
                reason = it.reason
            )
        }
    )
    val noveltyInput = noveltyInputRaw.map { clip ->
        val suppressed = noveltyResult.suppressedIds.contains(clip.id)
        val adjustment = noveltyResult.scoreAdjustments[clip.id] ?: 0
        val noveltyBonus = noveltyResult.noveltyBonuses[clip.id] ?: 0
        // For example, a score of 80 with an adjustment of -5 and a bonus of 4 gives 79, a
        // confidence of 0.79 and a noveltyScore of 4/8 = 0.5. Bonuses above 8 count as 1.0.
        val adjustedScore = (clip.score + adjustment + noveltyBonus).coerceIn(0, 100)
        clip.copy(
            score = adjustedScore,
            confidence = adjustedScore / 100f,
            noveltyBonus = noveltyBonus,
            isDuplicate = suppressed,
            signalProfile = clip.signalProfile.copy(
                noveltyScore = (noveltyBonus.coerceIn(0, 8) / 8f).coerceIn(0f, 1f)
            )
        )
    }.filterNot { it.isDuplicate }

    // The NEUTRAL template skips both template scoring and AI reranking and returns the
    // novelty-scored clips directly.
    if (template == PreferenceTemplateEngine.Template.NEUTRAL) {
        // Only drops from a candidate's raw score to its clip score count, so 80→72 adds 8 and
        // 70→75 adds 0. This relies on noveltyInputRaw sharing denseMerged's indices.
        val qualityPenaltyTotal = denseMerged.mapIndexed { index, candidate ->
            (candidate.score - noveltyInputRaw[index].score).coerceAtLeast(0)
        }.sum()
        val taggedClipCount = noveltyInputRaw.count { it.qualityTags.isNotEmpty() }
        // Counts clips that received a positive bonus, including those later suppressed as
        // duplicates.
        val noveltyBoostedCount = noveltyResult.noveltyBonuses.values.count { it > 0 }
        val diagnostics = ClipRecallEngine.PipelineDiagnostics(
            sampledFrameCount = qualitySamples.size,
            signalCount = signals.size,
            audioSignalCount = countAudioSignals(signals),
            generatedCandidateCount = generated.size,
            postNmsCount = stabilized.size,
            postDiversifiedCount = denseMerged.size,
            qualityTaggedCount = taggedClipCount,
            qualityPenaltyTotal = qualityPenaltyTotal,
            duplicateSuppressedCount = noveltyResult.suppressedIds.size,
            noveltyBoostedCount = noveltyBoostedCount,
            templateApplied = false,
            templateAdjustedCount = 0,
            aiApplied = false,
            aiAdjustedCount = 0,
            finalCandidateCount = noveltyInput.size,
            sampleDensityBins = densityBins,
            denseWindowRatios = denseWindowRatios,
            primarySampleRatios = primarySampleRatios,
            latestSampleRatio = latestSampleRatio,
            latestSampleTimeMs = latestSampleTimeMs,
            panoramaAdjustedSignalCount = signalPolicy.diagnosticsAdjustedSignalCount(),
            panoramaSeamAdjustmentCount = signalPolicy.diagnosticsSeamAdjustmentCount(),
            panoramaCameraLikeAdjustmentCount = signalPolicy.diagnosticsCameraLikeAdjustmentCount(),
            routeDiagnosticTags = signalPolicy.diagnosticsTags()
        )
        return CandidateBuildResult(clips = noveltyInput, diagnostics = diagnostics)
    }

    val scored = noveltyInput.map {
        PreferenceTemplateEngine.TemplatedClip(
            id = it.id,
            score = it.score,
            reason = it.reason,
            reasons = it.reasons,
            signalStrength = it.signalProfile.primarySignalStrength().toDouble(),
            signalProfile = it.signalProfile,
            qualityTags = it.qualityTags,
            noveltyBonus = it.noveltyBonus
        )
    }
    val templateResult = templateEngine.apply(template, scored)
    // templateBonus keeps the raw adjustment even when clamping to 0–100 absorbed part of it.
    val adjustedClips = noveltyInput.map { clip ->
        val adjustment = templateResult.scoreAdjustments[clip.id] ?: 0
        val adjustedScore = (clip.score + adjustment).coerceIn(0, 100)
        clip.copy(
            score = adjustedScore,
            confidence = adjustedScore / 100f,
            templateBonus = adjustment
        )
    }
    // Same penalty rule as in the NEUTRAL path, computed before any template effect.
    val qualityPenaltyTotal = denseMerged.mapIndexed { index, candidate ->
        (candidate.score - noveltyInputRaw[index].score).coerceAtLeast(0)
    }.sum()
    val taggedClipCount = noveltyInputRaw.count { it.qualityTags.isNotEmpty() }
    val noveltyBoostedCount = noveltyResult.noveltyBonuses.values.count { it > 0 }

    // The final count and the returned clips come from the rerank result, so they reflect whatever
    // the rerank kept.
    val rerankResult = applyAiRerankSafely(adjustedClips)
    val diagnostics = ClipRecallEngine.PipelineDiagnostics(
        sampledFrameCount = qualitySamples.size,
        signalCount = signals.size,
        audioSignalCount = countAudioSignals(signals),
        generatedCandidateCount = generated.size,
        postNmsCount = stabilized.size,
        postDiversifiedCount = denseMerged.size,
        qualityTaggedCount = taggedClipCount,
        qualityPenaltyTotal = qualityPenaltyTotal,
        duplicateSuppressedCount = noveltyResult.suppressedIds.size,
        noveltyBoostedCount = noveltyBoostedCount,
        templateApplied = true,
        templateAdjustedCount = templateResult.scoreAdjustments.values.count { it != 0 },
        aiApplied = rerankResult.applied,
        aiAdjustedCount = rerankResult.adjustedCount,
        finalCandidateCount = rerankResult.clips.size,
        sampleDensityBins = densityBins,
        denseWindowRatios = denseWindowRatios,
        primarySampleRatios = primarySampleRatios,
        latestSampleRatio = latestSampleRatio,
        latestSampleTimeMs = latestSampleTimeMs,
        panoramaAdjustedSignalCount = signalPolicy.diagnosticsAdjustedSignalCount(),
        panoramaSeamAdjustmentCount = signalPolicy.diagnosticsSeamAdjustmentCount(),
        panoramaCameraLikeAdjustmentCount = signalPolicy.diagnosticsCameraLikeAdjustmentCount(),
        routeDiagnosticTags = signalPolicy.diagnosticsTags()
    )
    return CandidateBuildResult(
        clips = rerankResult.clips,
        diagnostics = diagnostics
    )
}
