/*
 * Holds five audio-detection thresholds, copies them into a ClipRecallEngine.RecallConfig through
 * applyTo, and encodes them as a compact signature string.
 */
package com.ixrotra.actionmoments.processing

import kotlin.math.roundToInt

data class AudioTuningConfig(
    val jumpThreshold: Double = 0.35,
    val sustainThreshold: Double = 0.58,
    val sustainMinConsecutiveBuckets: Int = 2,
    val breakoutQuietThreshold: Double = 0.18,
    val breakoutJumpThreshold: Double = 0.40
) {
    /**
     * Returns a copy in which only the five audio fields are replaced; every other field of the
     * given config carries over unchanged.
     */
    fun applyTo(config: ClipRecallEngine.RecallConfig): ClipRecallEngine.RecallConfig {
        return config.copy(
            audioJumpThreshold = jumpThreshold,
            audioSustainThreshold = sustainThreshold,
            audioSustainMinConsecutiveBuckets = sustainMinConsecutiveBuckets,
            audioBreakoutQuietThreshold = breakoutQuietThreshold,
            audioBreakoutJumpThreshold = breakoutJumpThreshold
        )
    }

    /**
     * With defaults this yields "35_58_2_18_40": each threshold is scaled by 100 and rounded, the
     * bucket count is written as is, and all are joined by underscores.
     */
    fun signature(): String {
        return listOf(
            scaled(jumpThreshold),
            scaled(sustainThreshold),
            sustainMinConsecutiveBuckets.toString(),
            scaled(breakoutQuietThreshold),
            scaled(breakoutJumpThreshold)
        ).joinToString("_")
    }

    /**
     * Rounding means close thresholds can share text, e.g. 0.351 and 0.349 both give "35".
     */
    private fun scaled(value: Double): String = (value * 100).roundToInt().toString()
}
