/*
 * Adapts updateClipSelectionById into a callback that takes a clip ID and a checked flag, bound to
 * one clip list.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.updateClipSelectionById

internal class ToggleClipSelection(
    private val clips: SnapshotStateList<CandidateClip>
) : (String, Boolean) -> Unit {
    override fun invoke(clipId: String, checked: Boolean) {
        updateClipSelectionById(clips, clipId, checked)
    }
}
