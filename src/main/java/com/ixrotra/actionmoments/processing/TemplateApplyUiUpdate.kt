/*
 * Bundles templated candidate clips with a timeline segment set and nullable pipeline diagnostics.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

internal data class TemplateApplyUiUpdate(
    val templated: List<CandidateClip>,
    val timelineSegments: TimelineSegmentSet,
    val diagnostics: ClipRecallEngine.PipelineDiagnostics?,
)
