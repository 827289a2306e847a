/*
 * Holds candidate and near-miss clips, nullable active and timeline-focus clip ids, and a count of
 * overlapped near-misses.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

internal data class TemplateAppliedClipState(
    val clips: List<CandidateClip>,
    val nearMissClips: List<CandidateClip>,
    val activeClipId: String?,
    val timelineFocusClipId: String?,
    val overlappedNearMissCount: Int,
)
