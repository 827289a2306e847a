/*
 * Wraps isReasonGroupSelected as a function from a reason string to a Boolean, checked each time
 * against the live clip list captured at construction.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip


internal class ReasonGroupSelectedCallback(
    private val clips: SnapshotStateList<CandidateClip>,
) : Function1<String, Boolean> {
    override fun invoke(reason: String): Boolean {
        return isReasonGroupSelected(clips, reason)
    }
}
