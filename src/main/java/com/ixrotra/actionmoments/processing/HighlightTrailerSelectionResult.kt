/*
 * Trailer selection output: all clips with flags, selected count, summed selected duration, and
 * the target.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

data class HighlightTrailerSelectionResult(
    val clips: List<CandidateClip>,
    val selectedCount: Int,
    val totalDurationMs: Long,
    val targetDurationMs: Long,
)
