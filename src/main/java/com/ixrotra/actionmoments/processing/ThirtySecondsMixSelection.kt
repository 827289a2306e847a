/*
 * Picks a subset of candidate clips whose summed length lands closest to a target, 30 s by
 * default, and marks the chosen ones with selected. Zero-length clips are dropped, then a 0/1
 * knapsack over rounded-up duration buckets keeps one best state per bucket, ranked by
 * compareSelectionStates. The best filled bucket is chosen with that same ordering.
 * compareSingleClipFallback is used only when every clip is too long for any bucket. The result
 * copies every input clip in its original order.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip
import kotlin.math.abs

fun buildThirtySecondsMixSelection(
    clips: List<CandidateClip>,
    targetDurationMs: Long = 30_000L,
    bucketMs: Long = 250L,
    overshootAllowanceMs: Long = 5_000L,
): ThirtySecondsMixSelectionResult {
    if (clips.isEmpty()) {
        return ThirtySecondsMixSelectionResult(emptyList(), 0, 0L, targetDurationMs)
    }
    // Clips ending at or before their start are left out. The index keeps each clip's position in
    // the input list, so the result can be mapped back.
    val durations = clips.mapIndexedNotNull { index, clip ->
        val durationMs = (clip.endMs - clip.startMs).coerceAtLeast(0L)
        if (durationMs > 0L) {
            IndexedClip(index = index, clip = clip, durationMs = durationMs)
        } else {
            null
        }
    }
    // Every clip had zero length, so all of them come back unselected.
    if (durations.isEmpty()) {
        return ThirtySecondsMixSelectionResult(
            clips = clips.map { it.copy(selected = false) },
            selectedCount = 0,
            totalDurationMs = 0L,
            targetDurationMs = targetDurationMs,
        )
    }
    // Buckets under 100 ms are raised to 100, which keeps the state array to at most limit/100 + 1
    // entries.
    val safeBucketMs = bucketMs.coerceAtLeast(100L)
    // A negative allowance is ignored, so the limit is never below the target. With the defaults
    // it is 30,000 + 5,000 = 35,000 ms.
    val totalDurationLimitMs = (targetDurationMs + overshootAllowanceMs).coerceAtLeast(targetDurationMs)
    // With the defaults this gives 35,000 / 250 = 140 buckets, and there is always at least one.
    val maxBucket = (totalDurationLimitMs / safeBucketMs).toInt().coerceAtLeast(1)

    // Knapsack over duration buckets: states[b] holds the best selection whose rounded-up length fills b buckets.
    val states = arrayOfNulls<MixSelectionState>(maxBucket + 1)
    states[0] = MixSelectionState(
        totalDurationMs = 0L,
        totalScore = 0,
        clipCount = 0,
        selectedIndices = emptyList(),
    )

    // Bucket counts round up: 1,001 ms at 250 ms per bucket takes 5. Because of this, a
    // selection's real total never exceeds the limit.
    durations.forEach { item ->
        val clipBucket = ((item.durationMs + safeBucketMs - 1L) / safeBucketMs)
            .toInt()
            .coerceAtLeast(1)
        // Scanning downward means states written for this clip land above every bucket still to be
        // read, so each clip is used at most once. A clip wider than maxBucket runs no iterations.
        for (bucket in (maxBucket - clipBucket) downTo 0) {
            val current = states[bucket] ?: continue
            val candidate = MixSelectionState(
                totalDurationMs = current.totalDurationMs + item.durationMs,
                totalScore = current.totalScore + item.clip.score,
                clipCount = current.clipCount + 1,
                selectedIndices = current.selectedIndices + item.index,
            )
            val nextBucket = bucket + clipBucket
            val existing = states[nextBucket]
            // Only a strictly better candidate replaces the stored one, so on a full tie the
            // earlier state stays.
            if (existing == null || candidate.isBetterThan(existing, targetDurationMs)) {
                states[nextBucket] = candidate
            }
        }
    }

    // Bucket 0 is the empty selection and is skipped. For a 30,000 ms target, totals of 29,000 and
    // 31,500 have deltas of 1,000 and 1,500, so 29,000 wins.
    val bestState = states
        .drop(1)
        .filterNotNull()
        .minWithOrNull { left, right -> compareSelectionStates(left, right, targetDurationMs) }
        ?: durations
            .minWithOrNull { left, right -> compareSingleClipFallback(left, right, targetDurationMs) }
            ?.let { fallback ->
                MixSelectionState(
                    totalDurationMs = fallback.durationMs,
                    totalScore = fallback.clip.score,
                    clipCount = 1,
                    selectedIndices = listOf(fallback.index),
                )
            }

    val selectedIndices = bestState?.selectedIndices?.toSet().orEmpty()
    val resultClips = clips.mapIndexed { index, clip ->
        clip.copy(selected = index in selectedIndices)
    }
    return ThirtySecondsMixSelectionResult(
        clips = resultClips,
        selectedCount = selectedIndices.size,
        totalDurationMs = bestState?.totalDurationMs ?: 0L,
        targetDurationMs = targetDurationMs,
    )
}

private fun MixSelectionState.isBetterThan(
    other: MixSelectionState,
    targetDurationMs: Long,
): Boolean {
    return compareSelectionStates(this, other, targetDurationMs) < 0
}

/**
 * A negative result means left is better. States are ranked by distance from the target, then
 * higher score, then fewer clips, then shorter total.
 */
private fun compareSelectionStates(
    left: MixSelectionState,
    right: MixSelectionState,
    targetDurationMs: Long,
): Int {
    val leftDelta = abs(left.totalDurationMs - targetDurationMs)
    val rightDelta = abs(right.totalDurationMs - targetDurationMs)
    if (leftDelta != rightDelta) {
        return leftDelta.compareTo(rightDelta)
    }
    if (left.totalScore != right.totalScore) {
        return right.totalScore.compareTo(left.totalScore)
    }
    if (left.clipCount != right.clipCount) {
        return left.clipCount.compareTo(right.clipCount)
    }
    return left.totalDurationMs.compareTo(right.totalDurationMs)
}

/**
 * Ranks by distance from the target, then higher score, then lower input index. The index makes
 * the order total.
 */
private fun compareSingleClipFallback(
    left: IndexedClip,
    right: IndexedClip,
    targetDurationMs: Long,
): Int {
    val leftDistance = abs(left.durationMs - targetDurationMs)
    val rightDistance = abs(right.durationMs - targetDurationMs)
    if (leftDistance != rightDistance) {
        return leftDistance.compareTo(rightDistance)
    }
    if (left.clip.score != right.clip.score) {
        return right.clip.score.compareTo(left.clip.score)
    }
    return left.index.compareTo(right.index)
}
