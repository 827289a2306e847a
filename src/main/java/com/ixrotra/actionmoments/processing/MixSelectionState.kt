/*
 * Holds duration, score and clip-count totals with the chosen clip indices.
 */
package com.ixrotra.actionmoments.processing

internal data class MixSelectionState(
    val totalDurationMs: Long,
    val totalScore: Int,
    val clipCount: Int,
    val selectedIndices: List<Int>,
)
