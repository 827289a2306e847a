/*
 * Promotes every near-miss clip into the primary clip list through promoteNearMissToPrimary, then
 * shows one toast with the number of clips promoted.
 */
package com.ixrotra.actionmoments

import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.promoteNearMissToPrimary

internal class PromoteAllNearMissCallback(
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val activity: MainActivity,
    private val clips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>
) : () -> Unit {
    override fun invoke() {
        // Looping over a plain copy keeps the loop independent of any changes the promotions make
        // to nearMissClips.
        val toPromote = nearMissClips.toList()
        // With no near-miss clips, the callback returns early and shows no toast.
        if (toPromote.isEmpty()) return
        for (item in toPromote) promoteNearMissToPrimary(clips, nearMissClips, promotedNearMissIds, item)
        // The count comes from the copy, so it is the number of clips passed to promotion. For
        // example, three near-miss clips give a count of 3.
        Toast.makeText(activity, activity.getString(R.string.toast_promoted_all_to_candidate, toPromote.size), Toast.LENGTH_SHORT).show()
    }
}
