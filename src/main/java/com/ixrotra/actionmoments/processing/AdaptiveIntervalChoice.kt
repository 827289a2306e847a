/*
 * Module-internal value with the same four fields as AdaptiveInterval.
 */
package com.ixrotra.actionmoments.processing

internal data class AdaptiveIntervalChoice(
    val startMs: Long,
    val endMs: Long,
    val depth: Int,
    val priority: Double
)
