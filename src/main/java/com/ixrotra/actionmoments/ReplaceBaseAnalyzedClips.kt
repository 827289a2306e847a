package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip

// Replaces the current base candidates with the latest clip result.
internal class ReplaceBaseAnalyzedClips(
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>
) : (List<CandidateClip>) -> Unit {
    /**
     * Clear before add, so the list holds exactly the new result with no leftovers; an empty
     * result leaves it empty.
     */
    override fun invoke(clipsResult: List<CandidateClip>) {
        baseAnalyzedClips.clear()
        baseAnalyzedClips.addAll(clipsResult)
    }
}
