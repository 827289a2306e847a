/*
 * Checks or clears every candidate clip by computing the new selection from a plain copy of the
 * list and writing the result back into the observed state list.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.replaceMutableList
import com.ixrotra.actionmoments.processing.toggleAllClipSelection

/** Checks or clears every candidate clip. */
internal fun toggleAllClips(clips: SnapshotStateList<CandidateClip>, checked: Boolean) {
    replaceMutableList(clips, toggleAllClipSelection(clips.toList(), checked))
}
