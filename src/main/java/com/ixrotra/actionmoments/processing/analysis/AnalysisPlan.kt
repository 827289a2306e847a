/*
 * Bundles everything one analysis run needs. AnalysisPlanResolver derives the media profile and
 * route, while the speed profile, execution mode, template and sampling mode pass through from its
 * caller unchanged. Runners receive the plan together with the URI.
 */
package com.ixrotra.actionmoments.processing.analysis

import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanSpeedProfile

data class AnalysisPlan(
    val mediaProfile: AnalysisMediaProfile,
    val speedProfile: ScanSpeedProfile,
    val executionMode: AnalysisExecutionMode,
    val route: AnalysisRoute,
    val template: PreferenceTemplateEngine.Template,
    val samplingMode: ClipRecallEngine.AdaptiveSamplingMode
)
