/*
 * Wraps toggleAllClips as a function taking a Boolean, so callers pass only that flag while the
 * captured clip list is always the target.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip


internal class ToggleAllClipsCallback(
    private val clips: SnapshotStateList<CandidateClip>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
                        toggleAllClips(clips, it)
    }
}
