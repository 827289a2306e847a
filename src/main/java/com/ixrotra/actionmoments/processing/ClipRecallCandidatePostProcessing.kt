/*
 * Cleans up lists of RawCandidate clips and SignalPoint markers. Candidates can be merged into
 * longer clips when they sit close together with the same reason, thinned by greedy overlap
 * suppression, or re-ranked so several reasons appear before the rest fill by score. Each
 * candidate function returns a new list and leaves its input unchanged. Only addSignalIfSparse
 * changes its argument in place.
 */
package com.ixrotra.actionmoments.processing

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal fun addSignalIfSparse(
    signals: MutableList<SignalPoint>,
    candidate: SignalPoint,
    minSpacingMs: Long,
) {
    // A candidate is dropped only if an existing signal has the same reason and lies closer than
    // minSpacingMs; a signal with a different reason is kept even at the same time.
    val exists = signals.any {
        abs(it.centerMs - candidate.centerMs) < minSpacingMs && it.reason == candidate.reason
    }
    if (!exists) signals += candidate
}

internal fun mergeDenseCandidates(
    candidates: List<RawCandidate>,
    denseMergeEnabled: Boolean,
    maxGapMs: Long,
    maxMergedClipMs: Long,
): List<RawCandidate> {
    // The output is sorted by start time even when merging is off, so callers always get start
    // order.
    if (!denseMergeEnabled || candidates.size < 2) return candidates.sortedBy { it.startMs }
    val sorted = candidates.sortedBy { it.startMs }
    val merged = mutableListOf<RawCandidate>()
    var active = sorted.first()
    for (index in 1 until sorted.size) {
        val next = sorted[index]
        // The gap is negative when the clips overlap, which still passes the gap test.
        val gap = next.startMs - active.endMs
        // For example, active 0–4000 and next 5000–8000 with maxGapMs 1500 and maxMergedClipMs
        // 10000 give a gap of 1000 and a span of 8000, so they merge into 0–8000.
        val canMerge = gap <= maxGapMs &&
            next.reason == active.reason &&
            (max(active.endMs, next.endMs) - min(active.startMs, next.startMs)) <= maxMergedClipMs
        if (canMerge) {
            // All other fields come from the earlier clip; the merged clip keeps the higher of the
            // two scores.
            active = active.copy(
                startMs = min(active.startMs, next.startMs),
                endMs = max(active.endMs, next.endMs),
                score = max(active.score, next.score),
            )
        } else {
            merged += active
            active = next
        }
    }
    // The last open clip is never added inside the loop, so it is appended here.
    merged += active
    return merged
}

internal fun nonMaximumSuppression(
    candidates: List<RawCandidate>,
    maxCandidates: Int,
    overlapThreshold: Double,
): List<RawCandidate> {
    // Clips shorter than one second after normalize are discarded, and the highest scores are
    // considered first.
    val sorted = candidates
        .map { it.normalize() }
        .filter { it.endMs - it.startMs >= 1_000L }
        .sortedByDescending { it.score }
    val kept = mutableListOf<RawCandidate>()
    for (candidate in sorted) {
        val overlapping = kept.any { overlapRatio(it, candidate) > overlapThreshold }
        if (overlapping) continue
        kept += candidate
        // The limit is checked after adding, so a maxCandidates of zero or less still keeps one
        // clip.
        if (kept.size >= maxCandidates) break
    }
    return kept
}

private fun overlapRatio(a: RawCandidate, b: RawCandidate): Double {
    // This is intersection over union: 0–4000 and 2000–6000 overlap by 2000 over a span of 6000,
    // giving about 0.33. The span of both clips equals their union only because disjoint clips
    // already returned 0.
    val overlap = min(a.endMs, b.endMs) - max(a.startMs, b.startMs)
    if (overlap <= 0L) return 0.0
    val union = max(a.endMs, b.endMs) - min(a.startMs, b.startMs)
    return if (union <= 0L) 0.0 else overlap.toDouble() / union.toDouble()
}

internal fun diversifyByReason(
    candidates: List<RawCandidate>,
    maxCandidates: Int,
    minDistinctReasons: Int,
): List<RawCandidate> {
    if (candidates.isEmpty()) return emptyList()
    val groups = candidates
        .groupBy { it.reason }
        .mapValues { (_, value) -> value.sortedByDescending { it.score }.toMutableList() }
    val targetReasonCount = min(minDistinctReasons, groups.size)
    val selected = mutableListOf<RawCandidate>()
    val usedReasons = linkedSetOf<String>()
    // Each round takes the top remaining candidate from the unused reason whose best score is
    // highest, until targetReasonCount reasons are covered.
    while (usedReasons.size < targetReasonCount) {
        val reason = groups
            .filterKeys { it !in usedReasons && groups[it].orEmpty().isNotEmpty() }
            .maxByOrNull { it.value.first().score }
            ?.key
            ?: break
        val list = groups[reason] ?: break
        selected += list.removeFirstOrNull() ?: break
        usedReasons += reason
        if (selected.size >= maxCandidates) return selected
    }
    groups.values
        .flatten()
        .sortedByDescending { it.score }
        .forEach { candidate ->
            if (selected.size >= maxCandidates) return selected
            // Picked candidates were already removed from their groups; this equality check also
            // skips duplicates that compare equal.
            if (candidate !in selected) selected += candidate
        }
    return selected
}
