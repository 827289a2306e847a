/*
 * Pairs a candidate clip with its list index and its duration in milliseconds.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

internal data class IndexedClip(
    val index: Int,
    val clip: CandidateClip,
    val durationMs: Long,
)
