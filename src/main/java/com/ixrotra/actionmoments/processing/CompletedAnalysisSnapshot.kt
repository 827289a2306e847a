/*
 * Bundles a finished analysis: its base candidate clips, pipeline diagnostics, and analysis and
 * video durations in milliseconds.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipRecallEngine.PipelineDiagnostics

data class CompletedAnalysisSnapshot(
    val baseAnalyzedClips: List<CandidateClip>,
    val diagnostics: PipelineDiagnostics,
    val analysisDurationMs: Long,
    val videoDurationMs: Long,
)
