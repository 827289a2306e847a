/*
 * Bundles one interim snapshot of analysis output for the UI: clips so far, scanned and timeline
 * segments, diagnostics, progress and an optional substage.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisSubstage

data class AnalysisPartialUiUpdate(
    val baseAnalyzedClips: List<CandidateClip>,
    val templatedPartial: List<CandidateClip>,
    val scanSegments: List<Pair<Float, Float>>,
    val timelineSegments: TimelineSegmentSet,
    val diagnostics: ClipRecallEngine.PipelineDiagnostics,
    val progress: Float,
    val substage: AnalysisSubstage? = null
)
