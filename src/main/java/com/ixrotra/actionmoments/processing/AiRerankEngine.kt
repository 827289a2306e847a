/*
 * Turns each candidate clip's signal profile, bonuses and quality tags into a bounded integer
 * score offset, keyed by clip id. The default config is disabled, so callers get an empty map
 * unless they enable it.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip
import kotlin.math.roundToInt

/**
 * AI 预留重排层（默认关闭）。
 * 当前版本用确定性启发式给出可选评分偏移。
 */
class AiRerankEngine {
    fun rerank(
        candidates: List<CandidateClip>,
        config: RerankConfig
    ): RerankResult {
        // A disabled config or an empty candidate list returns an empty map without touching any
        // candidate.
        if (!config.enabled || candidates.isEmpty()) return RerankResult(scoreAdjustments = emptyMap())

        // LinkedHashMap keeps offsets in candidate order; a repeated id is overwritten by its
        // later non-zero offset.
        val adjustments = LinkedHashMap<String, Int>()
        for (candidate in candidates) {
            val noveltyPart = candidate.noveltyBonus.coerceIn(0, 6) * 0.8
            val templatePart = candidate.templateBonus.coerceIn(-8, 8) * 0.35
            val tagPenalty = if (candidate.qualityTags.isEmpty()) 0.0 else -2.2
            val actionPart = maxOf(
                candidate.signalProfile.personActionScore,
                candidate.signalProfile.motionScore,
                candidate.signalProfile.centroidJumpScore
            ) * 1.6
            val eventPart = maxOf(
                candidate.signalProfile.visualCutScore,
                candidate.signalProfile.audioJumpScore
            ) * 1.2
            val lagBonus = if (candidate.signalProfile.strongSignalCount() >= 2) 1.0 else 0.0

            // The weight scales the summed parts before clamping, so with weight 1.0 a raw sum of
            // 10.3 rounds to 10 and the default maxAdjustment of 8 clips it to 8.
            val raw = (noveltyPart + templatePart + tagPenalty + actionPart + eventPart + lagBonus) * config.weight
            // A raw value of -0.4 rounds to 0 and is then skipped below.
            val clipped = raw.roundToInt().coerceIn(-config.maxAdjustment, config.maxAdjustment)
            // Only non-zero offsets are recorded
            if (clipped != 0) {
                adjustments[candidate.id] = clipped
            }
        }

        return RerankResult(scoreAdjustments = adjustments)
    }

    data class RerankConfig(
        val enabled: Boolean = false,
        val weight: Double = 1.0,
        val maxAdjustment: Int = 8
    )

    data class RerankResult(val scoreAdjustments: Map<String, Int>)
}
