package com.ixrotra.actionmoments.ui

/**
 * One labelled value in the analysis panel header, e.g. duration or found clips.
 */
data class AnalysisHeaderMetric(
    val label: String,
    val value: String
)
