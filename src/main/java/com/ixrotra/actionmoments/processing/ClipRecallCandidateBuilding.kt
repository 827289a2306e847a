/*
 * Turns raw candidate windows and sampled signal points into scored CandidateClip objects, and
 * also produces raw candidates. buildSignalProfile folds the signals whose centers fall inside a
 * window into per-kind scores. selectPrimaryReason and buildReasonList derive labels from that
 * profile, and createCandidateClip combines them with the quality penalty. signalPolicy gets the
 * last word on both the profile and the primary reason. Anchor windows and sparse-window motion
 * peaks become RawCandidate windows, and both are clamped to the video the same way.
 */
package com.ixrotra.actionmoments.processing

import android.util.Log
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.model.ClipSignalProfile
import kotlin.math.max

/**
 * 候选片段构造与信号画像。
 */
internal fun ClipRecallEngine.createCandidateClip(
    index: Int,
    candidate: RawCandidate,
    qualityResult: ClipQualityFilter.ClipQualityResult = ClipQualityFilter.ClipQualityResult.NONE,
    signals: List<SignalPoint> = emptyList()
): CandidateClip {
    val signalProfile = buildSignalProfile(candidate, signals, qualityResult)
    val reason = selectPrimaryReason(candidate, signalProfile)
    val reasons = buildReasonList(candidate, signalProfile)
    // The quality penalty is subtracted from the raw score, so candidate score 70 with penalty 15
    // gives 55 and confidence 0.55. The result is clamped to 0..100 so confidence stays within
    // 0..1.
    val clipScore = (candidate.score - qualityResult.scorePenalty).coerceIn(0, 100)
    // The gate below only controls diagnostic logging and has no effect on the returned clip.
    if (max(signalProfile.motionScore, signalProfile.centroidJumpScore) >= 0.18f || signalProfile.personActionScore >= 0.12f) {
        Log.d(
            "SamplingAnalysis",
            "[person-reason] id=clip-${index + 1} range=${candidate.startMs}-${candidate.endMs} primary=$reason " +
                "reasons=$reasons " +
                "person=${"%.3f".format(signalProfile.personActionScore)} " +
                "support=${"%.3f".format(signalProfile.personSupportScore)} " +
                "camera=${"%.3f".format(signalProfile.cameraMotionScore)} " +
                "motion=${"%.3f".format(signalProfile.motionScore)} " +
                "centroid=${"%.3f".format(signalProfile.centroidJumpScore)} " +
                "visual=${"%.3f".format(signalProfile.visualCutScore)}"
        )
    }
    // The id is 1-based, so index 0 becomes "clip-1".
    return CandidateClip(
        id = "clip-${index + 1}",
        startMs = candidate.startMs,
        endMs = candidate.endMs,
        reason = reason,
        score = clipScore,
        reasons = reasons,
        qualityTags = qualityResult.qualityTags,
        confidence = clipScore / 100f,
        signalProfile = signalProfile
    )
}

private fun ClipRecallEngine.buildSignalProfile(
    candidate: RawCandidate,
    signals: List<SignalPoint>,
    qualityResult: ClipQualityFilter.ClipQualityResult
): ClipSignalProfile {
    // The range is inclusive at both ends, so a signal exactly on a boundary counts, and
    // overlapping candidates can share signals.
    val windowSignals = signals.filter { it.centerMs in candidate.startMs..candidate.endMs }
    var visualCutScore = 0f
    var audioJumpScore = 0f
    var motionScore = 0f
    var centroidJumpScore = 0f
    var personActionScore = 0f
    var cameraMotionScore = 0f
    var personSupportSum = 0f
    var personSupportWeightedMotionSum = 0f
    var maxSupportSignalAffinity = 0f
    var motionSignalCount = 0
    windowSignals.forEach { signal ->
        val strength = signal.strength.toFloat().coerceIn(0f, 1f)
        when (signal.reason) {
            SignalReason.LUMA_JUMP -> visualCutScore = max(visualCutScore, strength)
            SignalReason.AUDIO_SUSTAIN,
            SignalReason.AUDIO_BREAKOUT,
            SignalReason.AUDIO_JUMP -> audioJumpScore = max(audioJumpScore, strength)

            SignalReason.MOTION_SHIFT -> {
                motionScore = max(motionScore, strength)
                val personAffinity = signal.personAffinity.toFloat().coerceIn(0f, 1f)
                // Person affinity boosts strength by a factor from 0.5 to 1.35. Strength 0.6 with
                // affinity 0.4 gives 0.504, and with affinity 0 still gives 0.3. Strength 0.8 with
                // affinity 1 gives 1.08, which is clamped to 1.
                personActionScore = max(personActionScore, (strength * (0.85f * personAffinity + 0.5f)).coerceIn(0f, 1f))
                // Camera motion comes only from MOTION_SHIFT signals; centroid jumps never raise
                // it.
                cameraMotionScore = max(cameraMotionScore, signal.cameraAffinity.toFloat().coerceIn(0f, 1f))
                // Every motion signal is counted here, even those below the support threshold that
                // add nothing to the support sums.
                motionSignalCount += 1
                if (strength >= config.personActionSupportMotionThreshold) {
                    personSupportWeightedMotionSum += strength
                    personSupportSum += strength * personAffinity
                    maxSupportSignalAffinity = max(maxSupportSignalAffinity, personAffinity)
                }
            }

            SignalReason.CENTROID_JUMP -> {
                centroidJumpScore = max(centroidJumpScore, strength)
                val personAffinity = signal.personAffinity.toFloat().coerceIn(0f, 1f)
                personActionScore = max(personActionScore, (strength * (0.85f * personAffinity + 0.5f)).coerceIn(0f, 1f))
                motionSignalCount += 1
                if (strength >= config.personActionSupportMotionThreshold) {
                    personSupportWeightedMotionSum += strength
                    personSupportSum += strength * personAffinity
                    maxSupportSignalAffinity = max(maxSupportSignalAffinity, personAffinity)
                }
            }

            else -> Unit
        }
    }
    // This is the strength-weighted mean of affinity over supporting signals. Strengths 0.5 and
    // 0.3 with affinities 0.8 and 0.2 give (0.4 + 0.06) / 0.8 = 0.575. The zero check covers
    // windows where no signal reached the threshold.
    val personSupportWeighted = if (personSupportWeightedMotionSum <= 0f) {
        0f
    } else {
        (personSupportSum / personSupportWeightedMotionSum).coerceIn(0f, 1f)
    }
    // With fewer motion samples than the minimum, only the scaled peak affinity is used. Otherwise
    // the larger of the weighted mean and the blended peak affinity wins.
    val personSupportScore = if (motionSignalCount < config.personSupportMinSamples) {
        (maxSupportSignalAffinity * config.personSupportSparseSampleScale).coerceIn(0f, 1f)
    } else {
        max(personSupportWeighted, maxSupportSignalAffinity * config.personSupportMaxAffinityBlend).coerceIn(0f, 1f)
    }

    // 窗口内没有信号时，按候选原因用候选分推断对应分项
    if (windowSignals.isEmpty()) {
        // Candidate score 72 infers 0.72. Reasons not listed below leave every score at 0, and
        // personSupportScore stays 0 because it was computed from empty sums.
        val inferred = (candidate.score / 100f).coerceIn(0f, 1f)
        when (candidate.reason) {
            ClipReasonIds.MOTION_CHANGE,
            ClipReasonIds.GENERIC_MOTION -> motionScore = inferred
            ClipReasonIds.LUMA_JUMP -> visualCutScore = inferred
            ClipReasonIds.CENTROID_JUMP -> centroidJumpScore = inferred
            ClipReasonIds.CAMERA_MOTION -> {
                motionScore = inferred
                cameraMotionScore = inferred
            }
            ClipReasonIds.PERSON_ACTION -> {
                motionScore = inferred
                personActionScore = inferred
            }

            ClipReasonIds.AUDIO_JUMP,
            ClipReasonIds.AUDIO_SUSTAIN,
            ClipReasonIds.AUDIO_BREAKOUT -> audioJumpScore = inferred
        }
    }
    // A quality penalty of 6 maps to 0.5, and any penalty of 12 or more saturates at 1.
    return signalPolicy.adjustProfile(
        ClipSignalProfile(
        visualCutScore = visualCutScore,
        motionScore = motionScore,
        centroidJumpScore = centroidJumpScore,
        audioJumpScore = audioJumpScore,
        personActionScore = personActionScore,
        personSupportScore = personSupportScore,
        cameraMotionScore = cameraMotionScore,
        qualityPenaltyScore = (qualityResult.scorePenalty / 12f).coerceIn(0f, 1f)
        )
    )
}

private fun ClipRecallEngine.selectPrimaryReason(
    candidate: RawCandidate,
    signalProfile: ClipSignalProfile
): String {
    // Either motion source counts toward the 0.2 floor for person action.
    val combinedMotionScore = max(signalProfile.motionScore, signalProfile.centroidJumpScore)
    val strongPersonAction =
        signalProfile.personActionScore >= config.personActionPrimaryThreshold &&
            combinedMotionScore >= 0.2f &&
            (signalProfile.personSupportScore >= config.personActionSupportThreshold ||
                signalProfile.centroidJumpScore >= config.personActionCentroidThreshold) &&
            signalProfile.visualCutScore <= signalProfile.personActionScore + config.personActionVisualTolerance
    val cameraLeadAction =
        signalProfile.cameraMotionScore >= config.cameraMotionPrimaryThreshold &&
            signalProfile.personSupportScore <= config.cameraMotionMaxPersonSupport &&
            signalProfile.centroidJumpScore <= config.cameraMotionMaxCentroid
    // Camera-led motion is tested first, so it wins whenever both it and strong person action
    // hold.
    val selected = when {
        cameraLeadAction -> ClipReasonIds.CAMERA_MOTION
        strongPersonAction -> ClipReasonIds.PERSON_ACTION
        else -> {
            // This keeps the candidate's own audio flavour, so an AUDIO_SUSTAIN candidate is not
            // relabelled AUDIO_JUMP.
            val preferredAudioReason = when (candidate.reason) {
                ClipReasonIds.AUDIO_SUSTAIN,
                ClipReasonIds.AUDIO_BREAKOUT,
                ClipReasonIds.AUDIO_JUMP -> candidate.reason

                else -> ClipReasonIds.AUDIO_JUMP
            }
            // maxByOrNull keeps the first of equal scores, so list order breaks ties. When every
            // score is 0, the candidate's original reason is used.
            listOf(
                ClipReasonIds.LUMA_JUMP to signalProfile.visualCutScore,
                ClipReasonIds.GENERIC_MOTION to signalProfile.motionScore,
                ClipReasonIds.CENTROID_JUMP to signalProfile.centroidJumpScore,
                preferredAudioReason to signalProfile.audioJumpScore
            ).maxByOrNull { it.second }
                ?.takeIf { it.second > 0f }
                ?.first
                ?: candidate.reason
        }
    }
    // The policy may replace the selected reason, and the clip receives whatever it returns.
    return signalPolicy.overridePrimaryReason(candidate, signalProfile, selected)
}

private fun ClipRecallEngine.buildReasonList(
    candidate: RawCandidate,
    signalProfile: ClipSignalProfile
): List<String> {
    val preferredAudioReason = when (candidate.reason) {
        ClipReasonIds.AUDIO_SUSTAIN,
        ClipReasonIds.AUDIO_BREAKOUT,
        ClipReasonIds.AUDIO_JUMP -> candidate.reason

        else -> ClipReasonIds.AUDIO_JUMP
    }
    // Person action and camera motion use configured thresholds, while the other kinds share a
    // fixed 0.22. The sort is stable, so equal scores keep this listed order.
    val dynamicReasons = listOf(
        ClipReasonIds.PERSON_ACTION to signalProfile.personActionScore,
        ClipReasonIds.CAMERA_MOTION to signalProfile.cameraMotionScore,
        ClipReasonIds.LUMA_JUMP to signalProfile.visualCutScore,
        ClipReasonIds.GENERIC_MOTION to signalProfile.motionScore,
        ClipReasonIds.CENTROID_JUMP to signalProfile.centroidJumpScore,
        preferredAudioReason to signalProfile.audioJumpScore
    )
        .filter { (reasonId, score) ->
            when (reasonId) {
                ClipReasonIds.PERSON_ACTION ->
                    score >= config.personActionReasonThreshold &&
                        (signalProfile.personSupportScore >= config.personActionReasonSupportThreshold ||
                            signalProfile.centroidJumpScore >= config.personActionCentroidThreshold)
                ClipReasonIds.CAMERA_MOTION -> score >= config.cameraMotionReasonThreshold
                else -> score >= 0.22f
            }
        }
        .sortedByDescending { it.second }
        .map { it.first }
    return mutableListOf<String>().apply {
        // This reruns the full primary selection, including the policy override, so the list
        // starts with the same reason as the clip as long as those calls give the same answer for
        // the same input.
        add(selectPrimaryReason(candidate, signalProfile))
        addAll(dynamicReasons)
        // Stage representative labels are appended last, and distinct() drops later duplicates
        // while keeping first-occurrence order.
        if (
            candidate.reason.endsWith(ClipReasonIds.STAGE_REPRESENTATIVE_SUFFIX) ||
            candidate.reason == ClipReasonIds.STAGE_REPRESENTATIVE_FALLBACK
        ) {
            add(candidate.reason)
        }
    }.distinct()
}

/**
 * 统计信号列表中音频相关信号数量。
 */
internal fun ClipRecallEngine.countAudioSignals(signals: List<SignalPoint>): Int {
    // Only the three audio signal kinds are counted.
    return signals.count {
        when (it.reason) {
            SignalReason.AUDIO_JUMP,
            SignalReason.AUDIO_SUSTAIN,
            SignalReason.AUDIO_BREAKOUT -> true
            else -> false
        }
    }
}

internal fun ClipRecallEngine.buildAnchorCandidates(
    durationMs: Long,
    segmentMs: Long,
    anchorFractions: List<Double>
): List<RawCandidate> {
    // Fractions outside 0..1 clamp to the video's ends.
    val anchorCenters = anchorFractions.map { (durationMs * it).toLong().coerceIn(0L, durationMs) }
    return anchorCenters.mapIndexed { index, center ->
        val halfWindow = segmentMs / 2
        // The start is capped at one second before the end. With a 30000 ms video, 8000 ms
        // segments and fraction 1.0, the center is 30000, the start is 26000 and the end is cut to
        // 30000, leaving a 4 s clip. Videos under a second always start at 0.
        val start = (center - halfWindow).coerceIn(0L, max(0L, durationMs - 1_000L))
        val end = (start + segmentMs).coerceAtMost(durationMs)
        // Scores fall by one per anchor, so earlier fractions rank higher: 60, 59, 58 and so on.
        RawCandidate(
            startMs = start,
            endMs = end,
            score = 60 - index,
            reason = anchorLabel(total = anchorFractions.size, index = index)
        )
    }
}

internal fun ClipRecallEngine.buildSparseWindowMotionCandidates(
    durationMs: Long,
    segmentMs: Long,
    samplingWindows: List<SamplingWindow>,
    qualitySamples: List<ClipQualityFilter.SamplePoint>
): List<RawCandidate> {
    // Without quality samples there are no motion peaks to use, so nothing is produced.
    if (qualitySamples.isEmpty()) return emptyList()
    val sortedSamples = qualitySamples.sortedBy { it.timeMs }
    return samplingWindows.asSequence()
        .filter { !it.dense }
        .filter { (it.endMs - it.startMs) >= config.sparseWindowSupplementMinWidthMs }
        .flatMap { window ->
            val startRatio = if (durationMs <= 0L) {
                0.0
            } else {
                window.startMs.toDouble() / durationMs.toDouble()
            }
            val isTailWindow = startRatio >= config.sparseWindowTailStartPercentile
            // Tail windows need stronger motion, and the clamp keeps the threshold within 0..1.
            val effectiveThreshold = (
                config.sparseWindowSupplementMotionThreshold +
                    if (isTailWindow) config.sparseWindowTailMotionThresholdBoost else 0.0
                ).coerceIn(0.0, 1.0)
            val effectiveTopK = if (isTailWindow) {
                minOf(config.sparseWindowSupplementTopK, config.sparseWindowTailTopK)
            } else {
                config.sparseWindowSupplementTopK
            }
            // The top K samples are picked before the threshold filter, so fewer than K may
            // survive. Window bounds are inclusive, so a sample on a shared edge can feed two
            // windows.
            sortedSamples.asSequence()
                .filter { it.timeMs in window.startMs..window.endMs }
                .sortedByDescending { it.motionStrength }
                .take(effectiveTopK)
                .filter { it.motionStrength >= effectiveThreshold }
                .map { peak ->
                    val center = peak.timeMs.coerceIn(0L, durationMs)
                    val halfWindow = segmentMs / 2
                    val start = (center - halfWindow).coerceIn(0L, max(0L, durationMs - 1_000L))
                    val end = (start + segmentMs).coerceAtMost(durationMs)
                    // Strength 0.5 scores 79 in a normal window and 63 in a tail window, so tail
                    // peaks rank lower. toInt truncates before the clamp.
                    val score = if (isTailWindow) {
                        (46 + peak.motionStrength * 34).toInt().coerceIn(45, 84)
                    } else {
                        (56 + peak.motionStrength * 46).toInt().coerceIn(56, 92)
                    }
                    // Overlapping peaks are not merged here, so each surviving sample yields its
                    // own candidate.
                    RawCandidate(
                        startMs = start,
                        endMs = end,
                        score = score,
                        reason = ClipReasonIds.GENERIC_MOTION
                    )
                }
        }
        .toList()
}
