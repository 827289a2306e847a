/*
 * Bundles kept clips, near-miss clips, an optional active clip id and an overlap count.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

data class AppliedClipState(
    val clips: List<CandidateClip>,
    val nearMissClips: List<CandidateClip>,
    val activeClipId: String?,
    val overlappedNearMissCount: Int,
)
