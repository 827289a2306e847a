/*
 * Promotes one near-miss clip to the primary list and shows a toast with its time range.
 */
package com.ixrotra.actionmoments

import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.promoteNearMissToPrimary

internal class PromoteNearMissCallback(
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val activity: MainActivity
) : (CandidateClip) -> Unit {
    override fun invoke(clip: CandidateClip) {
        val promoted = promoteNearMissToPrimary(clips, nearMissClips, promotedNearMissIds, clip)
        // The range comes from the clip returned by the promotion, not the clip passed in. Its
        // startMs and endMs are each run through formatMs.
        Toast.makeText(activity, activity.getString(R.string.toast_promoted_to_candidate, formatMs(promoted.startMs), formatMs(promoted.endMs)), Toast.LENGTH_SHORT).show()
    }
}
