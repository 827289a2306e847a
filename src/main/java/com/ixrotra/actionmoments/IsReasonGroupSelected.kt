package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.isReasonGroupFullySelected

/** True when every clip of this reason is selected; false for a reason no clip has. */
internal fun isReasonGroupSelected(clips: SnapshotStateList<CandidateClip>, reason: String): Boolean =
    isReasonGroupFullySelected(clips, reason)
