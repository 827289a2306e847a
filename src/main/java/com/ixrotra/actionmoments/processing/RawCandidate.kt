/*
 * Scored time span with a reason; normalize repairs spans whose end is not after their start.
 */
package com.ixrotra.actionmoments.processing

data class RawCandidate(
    val startMs: Long,
    val endMs: Long,
    val score: Int,
    val reason: String,
) {
    fun normalize(): RawCandidate {
        if (endMs > startMs) return this
        // Empty or reversed spans become one second long, e.g. start 5000, end 3000 gives 5000 to
        // 6000.
        return copy(
            endMs = startMs + 1000L,
        )
    }
}
