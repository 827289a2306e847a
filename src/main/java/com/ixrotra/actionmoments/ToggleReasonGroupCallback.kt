/*
 * Wraps toggleReasonGroup as a function taking a reason string, applying each toggle to the clip
 * list captured at construction.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip


internal class ToggleReasonGroupCallback(
    private val clips: SnapshotStateList<CandidateClip>,
) : Function1<String, Unit> {
    override fun invoke(reason: String) {
        toggleReasonGroup(clips, reason)
    }
}
