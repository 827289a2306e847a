/*
 * Carries a priority and a split flag, with gain and coverage defaulting to zero and false.
 */
package com.ixrotra.actionmoments.processing

data class WindowAnalysis(
    val priority: Double,
    val shouldSplit: Boolean,
    val marginalGain: Double = 0.0,
    val coverageRequired: Boolean = false,
)
