/*
 * Collapses nearby candidate clips into longer ones. Clips are sorted by start time and swept
 * once, and each clip either extends the running clip or closes it and starts a new one. Two clips
 * join when the next starts at most 3000 ms after the running clip ends and the combined span
 * stays within 30000 ms.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

class MergeOverlappingClipsUseCase {

    fun run(clips: List<CandidateClip>): List<CandidateClip> {
        if (clips.isEmpty()) return clips

        val mergedClips = mergeClipsInGroup(clips)

        return mergedClips.sortedBy { it.startMs }
    }

    private fun mergeClipsInGroup(clipsInReason: List<CandidateClip>): List<CandidateClip> {
        if (clipsInReason.isEmpty()) return emptyList()

        val sortedClips = clipsInReason.sortedBy { it.startMs }
        val merged = mutableListOf<CandidateClip>()
        var currentClip = sortedClips[0]

        for (i in 1 until sortedClips.size) {
            val nextClip = sortedClips[i]

            if (canMerge(currentClip, nextClip)) {
                currentClip = mergeTwoClips(currentClip, nextClip)
            } else {
                merged.add(currentClip)
                currentClip = nextClip
            }
        }
        merged.add(currentClip)

        return merged
    }

    private fun canMerge(clip1: CandidateClip, clip2: CandidateClip): Boolean {
        // The gap is negative when clips overlap, so overlaps always pass this test. For example,
        // an end of 10000 and a next start of 12000 give 2000, which merges.
        val gap = clip2.startMs - clip1.endMs
        if (gap > ADJACENT_MERGE_GAP_MS) return false

        val mergedDuration = maxOf(clip1.endMs, clip2.endMs) - minOf(clip1.startMs, clip2.startMs)
        if (mergedDuration > MAX_MERGED_DURATION_MS) return false

        return true
    }

    private fun mergeTwoClips(clip1: CandidateClip, clip2: CandidateClip): CandidateClip {
        val newStartMs = minOf(clip1.startMs, clip2.startMs)
        val newEndMs = maxOf(clip1.endMs, clip2.endMs)

        // Scores are averaged pairwise and truncated to Int, so in a chain, scores 10, 20 and 30
        // become 15 and then 22, weighting later clips more.
        val newScore = ((clip1.score + clip2.score) / 2.0).toInt()

        val newSelected = clip1.selected || clip2.selected

        // Fields other than span, score and selection come from the earlier clip.
        return clip1.copy(
            startMs = newStartMs,
            endMs = newEndMs,
            score = newScore,
            selected = newSelected
        )
    }

    companion object {
        private const val ADJACENT_MERGE_GAP_MS = 3000L
        private const val MAX_MERGED_DURATION_MS = 30000L
    }
}
