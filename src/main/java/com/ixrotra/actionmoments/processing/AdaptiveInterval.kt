/*
 * Immutable value holding a millisecond start and end, depth and priority.
 */
package com.ixrotra.actionmoments.processing

data class AdaptiveInterval(
    val startMs: Long,
    val endMs: Long,
    val depth: Int,
    val priority: Double
)
