package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.replaceMutableList
import com.ixrotra.actionmoments.processing.toggleReasonGroupSelection

/** Selects every clip of one reason, or clears them all when the whole group is already selected. */
internal fun toggleReasonGroup(clips: SnapshotStateList<CandidateClip>, reason: String) {
    // The toggled list is computed from a snapshot copy and then written back into the same state
    // list.
    replaceMutableList(clips, toggleReasonGroupSelection(clips.toList(), reason))
}
