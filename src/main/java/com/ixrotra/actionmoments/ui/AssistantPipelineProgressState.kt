/*
 * Separate progress fractions for the assistant pipeline's prepare, analysis and export phases.
 */
package com.ixrotra.actionmoments.ui

internal data class AssistantPipelineProgressState(
    val prepareFraction: Float,
    val analysisFraction: Float,
    val exportFraction: Float
)
