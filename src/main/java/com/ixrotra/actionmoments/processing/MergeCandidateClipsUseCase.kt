/*
 * Reconciles a fresh list of candidate clips with the existing list so that user state survives a
 * rerun. Each incoming clip is paired with at most one unmatched existing clip of the same reason
 * and inherits that clip's selected flag. It keeps its own id unless that id is blank or already
 * taken, in which case a clip-N id is generated. The active clip follows its match into the new
 * list.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

class MergeCandidateClipsUseCase {

    data class Result(
        val clips: List<CandidateClip>,
        val activeClipId: String?,
    )

    fun run(
        current: List<CandidateClip>,
        incoming: List<CandidateClip>,
        activeClipId: String?,
    ): Result {
        /**
         * With nothing to reconcile, only the ids are made unique and the first clip becomes
         * active.
         */
        if (current.isEmpty()) {
            val normalized = normalizeUniqueIds(incoming)
            return Result(
                clips = normalized,
                activeClipId = normalized.firstOrNull()?.id,
            )
        }

        val remainingCurrent = current.toMutableList()
        val merged = mutableListOf<CandidateClip>()
        val usedIds = linkedSetOf<String>()
        var nextActiveId: String? = null

        incoming.forEachIndexed { index, clip ->
            val matched = findBestMatch(remainingCurrent, clip)
            if (matched != null) {
                // Removing the match stops two incoming clips from claiming the same existing
                // clip.
                remainingCurrent.remove(matched)
            }

            val selected = matched?.selected ?: clip.selected
            val preferredId = clip.id.takeIf { it.isNotBlank() && usedIds.add(it) }
            val resolvedClip = if (preferredId != null) {
                clip.copy(id = preferredId, selected = selected)
            } else {
                val uniqueId = nextUniqueId(index + 1, usedIds)
                clip.copy(id = uniqueId, selected = selected)
            }

            // A null active id picks the first incoming clip. If the active clip finds no match,
            // this stays null and the first merged clip is chosen below.
            if ((matched != null && matched.id == activeClipId) || (activeClipId == null && index == 0)) {
                nextActiveId = resolvedClip.id
            }
            merged += resolvedClip
        }

        return Result(
            clips = merged,
            activeClipId = nextActiveId ?: merged.firstOrNull()?.id,
        )
    }

    private fun findBestMatch(
        candidates: List<CandidateClip>,
        incoming: CandidateClip,
    ): CandidateClip? {
        // A candidate needs the same reason and either an overlap of at least 0.45 or both ends
        // within 1500 ms. Overlap dominates the ranking: an overlap of 0.6 with a score gap of 50
        // gives 550 and beats an overlap of 0.5 with a gap of 3 at 497.
        return candidates
            .filter { candidate ->
                candidate.reason == incoming.reason &&
                    (overlapRatio(candidate, incoming) >= 0.45 || isNear(candidate, incoming))
            }
            .maxByOrNull { candidate ->
                overlapRatio(candidate, incoming) * 1_000 - kotlin.math.abs(candidate.score - incoming.score)
            }
    }

    private fun isNear(
        a: CandidateClip,
        b: CandidateClip,
    ): Boolean {
        return kotlin.math.abs(a.startMs - b.startMs) <= 1_500L &&
            kotlin.math.abs(a.endMs - b.endMs) <= 1_500L
    }

    /**
     * Intersection over union of the two spans; for example 0–4000 and 2000–6000 give 2000/6000 ≈
     * 0.33, and touching or disjoint spans give 0.
     */
    private fun overlapRatio(
        a: CandidateClip,
        b: CandidateClip,
    ): Double {
        val overlapStart = maxOf(a.startMs, b.startMs)
        val overlapEnd = minOf(a.endMs, b.endMs)
        if (overlapEnd <= overlapStart) {
            return 0.0
        }
        val intersection = (overlapEnd - overlapStart).toDouble()
        val union = (maxOf(a.endMs, b.endMs) - minOf(a.startMs, b.startMs)).toDouble()
        return if (union <= 0.0) 0.0 else intersection / union
    }

    private fun normalizeUniqueIds(clips: List<CandidateClip>): List<CandidateClip> {
        val usedIds = linkedSetOf<String>()
        return clips.mapIndexed { index, clip ->
            val resolvedId = clip.id
                .takeIf { it.isNotBlank() && usedIds.add(it) }
                ?: nextUniqueId(index + 1, usedIds)
            if (resolvedId == clip.id) clip else clip.copy(id = resolvedId)
        }
    }

    /**
     * Starts at clip-<baseIndex> and counts up past taken ids, reserving the returned id in the
     * set.
     */
    private fun nextUniqueId(
        baseIndex: Int,
        usedIds: MutableSet<String>,
    ): String {
        var suffix = baseIndex.coerceAtLeast(1)
        while (true) {
            val candidate = "clip-$suffix"
            if (usedIds.add(candidate)) {
                return candidate
            }
            suffix += 1
        }
    }
}
