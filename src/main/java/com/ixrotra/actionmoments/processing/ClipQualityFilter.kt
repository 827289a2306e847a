/*
 * Scores a clip's time window from sampled sharpness, brightness and motion values, and returns
 * quality tags plus a summed penalty. QualityConfig supplies the thresholds and penalty sizes.
 * assess keeps no state between calls, so one filter can serve many clips.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.ClipQualityTagIds

class ClipQualityFilter(
    val config: QualityConfig = QualityConfig(),
) {
    data class SamplePoint(
        val timeMs: Long,
        val sharpnessScore: Double,
        val meanLuma: Double,
        val motionStrength: Double,
    )

    data class QualityConfig(
        val blurThreshold: Double = 0.18,
        val darkLumaThreshold: Double = 45.0,
        val brightLumaThreshold: Double = 210.0,
        val staticMotionThreshold: Double = 0.04,
        val staticFrameRatioThreshold: Double = 0.70,
        val blurPenalty: Int = 6,
        val exposurePenalty: Int = 5,
        val staticPenalty: Int = 8,
    )

    data class ClipQualityResult(
        val qualityTags: List<String>,
        val scorePenalty: Int,
    ) {
        companion object {
            val NONE = ClipQualityResult(emptyList(), 0)
        }
    }

    fun assess(
        startMs: Long,
        endMs: Long,
        samples: List<SamplePoint>,
    ): ClipQualityResult {
        // The window bounds are inclusive, so samples exactly at startMs or endMs count.
        val inWindow = samples.filter { it.timeMs in startMs..endMs }
        // No samples in range means no tags and zero penalty, rather than an average over nothing.
        if (inWindow.isEmpty()) return ClipQualityResult.NONE

        val tags = mutableListOf<String>()
        var penalty = 0

        val avgSharpness = inWindow.map { it.sharpnessScore }.average()
        if (avgSharpness < config.blurThreshold) {
            tags.add(ClipQualityTagIds.BLUR)
            penalty += config.blurPenalty
        }

        val avgLuma = inWindow.map { it.meanLuma }.average()
        // Dark and bright exclude each other, so at most one exposure penalty applies.
        if (avgLuma < config.darkLumaThreshold) {
            tags.add(ClipQualityTagIds.DARK)
            penalty += config.exposurePenalty
        } else if (avgLuma > config.brightLumaThreshold) {
            tags.add(ClipQualityTagIds.BRIGHT)
            penalty += config.exposurePenalty
        }

        val staticCount = inWindow.count { it.motionStrength < config.staticMotionThreshold }
        // Example: 8 of 10 samples below the motion threshold gives 0.8. That is above the default
        // 0.70, so STATIC and 8 points are added; a ratio of exactly 0.70 adds nothing.
        val staticRatio = staticCount.toDouble() / inWindow.size
        if (staticRatio > config.staticFrameRatioThreshold) {
            tags.add(ClipQualityTagIds.STATIC)
            penalty += config.staticPenalty
        }

        return ClipQualityResult(tags, penalty)
    }
}
