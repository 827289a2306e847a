/*
 * Bundles a candidate clip list with an applied flag and count.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

data class AiApplyResult(
    val clips: List<CandidateClip>,
    val applied: Boolean,
    val adjustedCount: Int
)
