/*
 * Header data for the analysis panel: stage text, optional progress text and metrics.
 */
package com.ixrotra.actionmoments.ui

data class AnalysisPanelHeaderState(
    val stageLabel: String,
    val stageProgressLabel: String?,
    val metrics: List<AnalysisHeaderMetric>
)
