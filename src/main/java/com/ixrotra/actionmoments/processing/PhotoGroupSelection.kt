/*
 * Chooses which candidate clips feed a photo group and returns one frame time per chosen clip,
 * along with a target count derived from the video length. buildPhotoGroupSelection filters and
 * orders the clips, gets the target from recommendedPhotoGroupCount, and lets chooseSeedClips trim
 * the list to that size.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip
import kotlin.math.roundToInt

/**
 * Example: 60_000 ms falls in the middle band and gives 6, while exactly 20_000 ms still gives 4.
 */
internal fun recommendedPhotoGroupCount(videoDurationMs: Long): Int {
    return when {
        videoDurationMs <= 20_000L -> 4
        videoDurationMs <= 90_000L -> 6
        else -> 9
    }
}

internal fun buildPhotoGroupSelection(
    clips: List<CandidateClip>,
    videoDurationMs: Long,
): PhotoGroupSelectionResult {
    // Zero-length and reversed clips are dropped before the other filters run.
    val candidates = clips.filter { it.endMs > it.startMs }
    // Prefer user-selected clips, then drop duplicates unless nothing would remain.
    val preferred = candidates
        .filter { it.selected }
        .ifEmpty { candidates }
    val selectedClips = preferred
        .filterNot { it.isDuplicate }
        .ifEmpty { preferred }
        .sortedBy { it.startMs }
    val targetCount = recommendedPhotoGroupCount(videoDurationMs)
    if (selectedClips.isEmpty()) {
        return PhotoGroupSelectionResult(
            frames = emptyList(),
            targetCount = targetCount,
        )
    }

    // Each seed clip yields one frame at fraction 0.5 between its start and end, so fewer clips
    // than the target yield fewer frames.
    val seedClips = chooseSeedClips(selectedClips, targetCount)
    val frames = seedClips
        .map { clip ->
            PhotoGroupFrameRequest(timeMs = interpolate(clip.startMs, clip.endMs, 0.5))
        }
        .sortedBy { it.timeMs }

    return PhotoGroupSelectionResult(
        frames = frames,
        targetCount = targetCount,
    )
}

private fun chooseSeedClips(clips: List<CandidateClip>, targetCount: Int): List<CandidateClip> {
    if (clips.size <= targetCount) {
        return clips
    }

    // Spread the slots evenly over the clip list, then top up with the highest-scoring clips.
    val scheduledIds = linkedSetOf<CandidateClip>()
    for (slotIndex in 0 until targetCount) {
        // With 10 clips and a target of 4, the ratios 0, 1/3, 2/3 and 1 pick indices 0, 3, 6 and
        // 9.
        val ratio = if (targetCount == 1) 0.0 else slotIndex.toDouble() / (targetCount - 1).toDouble()
        val candidateIndex = (ratio * (clips.lastIndex)).roundToInt().coerceIn(0, clips.lastIndex)
        scheduledIds += clips[candidateIndex]
    }

    // The set ignores equal clips, so the top-up adds the best-scoring clips that were not already
    // chosen.
    if (scheduledIds.size < targetCount) {
        for (clip in clips.sortedByDescending { it.score }) {
            if (scheduledIds.size >= targetCount) {
                break
            }
            scheduledIds += clip
        }
    }

    return scheduledIds
        .toList()
        .sortedBy { it.startMs }
}
