/*
 * Holds every input clip with its selected flag, along with the selection count, total duration
 * and target.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

data class ThirtySecondsMixSelectionResult(
    val clips: List<CandidateClip>,
    val selectedCount: Int,
    val totalDurationMs: Long,
    val targetDurationMs: Long,
)
