/*
 * Pairs a list of candidate clips with ClipRecallEngine pipeline diagnostics.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

data class CandidateBuildResult(
    val clips: List<CandidateClip>,
    val diagnostics: ClipRecallEngine.PipelineDiagnostics
)
