/*
 * Immutable snapshot of the analysis action button: label resource, enabled flag and tone.
 */
package com.ixrotra.actionmoments.ui

data class AnalysisActionButtonState(
    val labelRes: Int,
    val enabled: Boolean,
    val tone: AnalysisActionButtonTone
)
