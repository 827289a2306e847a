/*
 * Picks candidate clips for a short trailer near a target length, spreading the picks across the
 * covered timeline. Clips with a positive length are put into three equal time segments by start,
 * and each segment is ranked by score per second. The best clip of each segment is taken first.
 * Then each round adds one more clip per segment until the target is reached or nothing fits under
 * the per-segment and total caps. The result keeps every input clip in its original order with its
 * selected flag set.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

const val HIGHLIGHT_TRAILER_DEFAULT_TARGET_MS = 15_000L
const val HIGHLIGHT_TRAILER_DEFAULT_OVERSHOOT_MS = 4_000L

fun buildHighlightTrailerSelection(
    clips: List<CandidateClip>,
    targetDurationMs: Long = HIGHLIGHT_TRAILER_DEFAULT_TARGET_MS,
    maxOvershootMs: Long = HIGHLIGHT_TRAILER_DEFAULT_OVERSHOOT_MS,
): HighlightTrailerSelectionResult {
    if (clips.isEmpty()) {
        return HighlightTrailerSelectionResult(
            clips = emptyList(),
            selectedCount = 0,
            totalDurationMs = 0L,
            targetDurationMs = targetDurationMs,
        )
    }

    // Clips with zero or negative length are dropped; index is the clip's position in the input
    // list, so picks map back to it afterwards.
    val validClips = clips
        .mapIndexedNotNull<CandidateClip, IndexedTrailerClip> { index, clip ->
            val duration = (clip.endMs - clip.startMs).coerceAtLeast(0L)
            if (duration <= 0L) null else IndexedTrailerClip(index = index, clip = clip, durationMs = duration)
        }

    // When every clip has zero length, all clips come back unselected.
    if (validClips.isEmpty()) {
        return HighlightTrailerSelectionResult(
            clips = clips.map { it.copy(selected = false) },
            selectedCount = 0,
            totalDurationMs = 0L,
            targetDurationMs = targetDurationMs,
        )
    }

    // Split the covered timeline into equal segments so picks are spread across it.
    val timelineStart = validClips.minOf { it.clip.startMs }
    val timelineEnd = validClips.maxOf { it.clip.endMs }
    val span = (timelineEnd - timelineStart).coerceAtLeast(1L)
    val segmentCount = TRAILER_SEGMENT_COUNT
    // Ceiling division makes the three segments cover the whole span: a span of 10000 gives a size
    // of 3334, so an offset of 9999 lands in segment 2.
    val segmentSize = (span + segmentCount - 1L) / segmentCount
    val segments = List(segmentCount) { mutableListOf<IndexedTrailerClip>() }
    validClips.forEach { clip ->
        val offset = (clip.clip.startMs - timelineStart).coerceAtLeast(0L)
        val segmentIndex = if (segmentSize <= 0L) {
            0
        } else {
            (offset / segmentSize).toInt().coerceIn(0, segmentCount - 1)
        }
        segments[segmentIndex].add(clip)
    }

    // Ranks by score per second, then higher raw score, then shorter length, then earlier start.
    val densityComparator = compareByDescending<IndexedTrailerClip> { densityScore(it) }
        .thenByDescending { it.clip.score }
        .thenBy { it.durationMs }
        .thenBy { it.clip.startMs }

    segments.forEach { it.sortWith(densityComparator) }

    // With the defaults, each segment may hold up to 5000 + 4000 = 9000 ms and the trailer up to
    // 19000 ms.
    val maxPerSegmentMs = (targetDurationMs / segmentCount).coerceAtLeast(1L) + maxOvershootMs
    val maxTotalDurationMs = targetDurationMs + maxOvershootMs
    val selectedIndices = linkedSetOf<Int>()
    val segmentDurations = LongArray(segmentCount)
    var totalDurationMs = 0L

    // Take the best clip of every segment first.
    segments.forEachIndexed { segmentIndex, segmentClips ->
        segmentClips.firstOrNull()?.let { clip ->
            if (totalDurationMs + clip.durationMs <= maxTotalDurationMs) {
                // This first pass checks only the total cap, so one long clip can fill a segment
                // past its own cap, which stops later rounds from adding to it.
                selectedIndices.add(clip.index)
                segmentDurations[segmentIndex] += clip.durationMs
                totalDurationMs += clip.durationMs
            }
        }
    }

    // Then add one more clip per segment per round until the target is reached or nothing fits.
    var changed = true
    // The total can end above the target, by at most the overshoot.
    while (changed && totalDurationMs < targetDurationMs) {
        changed = false
        segments.forEachIndexed { segmentIndex, segmentClips ->
            if (segmentDurations[segmentIndex] >= maxPerSegmentMs) return@forEachIndexed
            val nextClip = segmentClips.firstOrNull { candidate ->
                candidate.index !in selectedIndices &&
                    totalDurationMs + candidate.durationMs <= maxTotalDurationMs &&
                    segmentDurations[segmentIndex] + candidate.durationMs <= maxPerSegmentMs
            } ?: return@forEachIndexed

            selectedIndices.add(nextClip.index)
            segmentDurations[segmentIndex] += nextClip.durationMs
            totalDurationMs += nextClip.durationMs
            changed = true
        }
    }

    // Reached when no segment's best clip fits the total cap; the top-ranked clip is taken anyway,
    // and the reported total may exceed the cap.
    if (selectedIndices.isEmpty()) {
        validClips.minWithOrNull(densityComparator)?.let { fallback ->
            selectedIndices.add(fallback.index)
            totalDurationMs += fallback.durationMs
        }
    }

    // Every input clip is copied with a fresh flag, including the zero-length ones.
    val selectedClips = clips.mapIndexed { index, clip ->
        clip.copy(selected = index in selectedIndices)
    }

    return HighlightTrailerSelectionResult(
        clips = selectedClips,
        selectedCount = selectedIndices.size,
        totalDurationMs = totalDurationMs,
        targetDurationMs = targetDurationMs,
    )
}

/**
 * Score divided by length in seconds, with at least 1 ms of length: a score of 8 over 4000 ms
 * gives 2.0.
 */
private fun densityScore(clip: IndexedTrailerClip): Double {
    val seconds = (clip.durationMs.coerceAtLeast(1L) / 1000.0)
    return clip.clip.score / seconds.coerceAtLeast(0.001)
}

private const val TRAILER_SEGMENT_COUNT = 3

private data class IndexedTrailerClip(
    val index: Int,
    val clip: CandidateClip,
    val durationMs: Long,
)
