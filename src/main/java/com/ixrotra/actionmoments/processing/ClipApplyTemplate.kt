/*
 * Adjusts candidate clip scores in two stages: an optional preference-template stage, then an AI
 * rerank stage whose settings fall back to the engine's config. Each stage looks up an integer
 * bonus by clip id, adds it to the current score, clamps the result to 0..100 and sets confidence
 * to score divided by 100. The rerank therefore sees scores the template has already adjusted.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

/**
 * 偏好模版应用：先按 [PreferenceTemplateEngine] 调整分数，再交给 [AiRerankEngine] 重排。
 */
fun ClipRecallEngine.applyTemplate(
    candidates: List<CandidateClip>,
    template: PreferenceTemplateEngine.Template,
    aiRerankEnabled: Boolean? = null,
    aiRerankWeight: Double? = null,
    aiRerankMaxAdjustment: Int? = null
): List<CandidateClip> {
    // NEUTRAL skips the template engine, so each clip's templateBonus stays as given.
    if (template == PreferenceTemplateEngine.Template.NEUTRAL) {
        return applyAiRerankSafely(
            candidates,
            aiRerankEnabled,
            aiRerankWeight,
            aiRerankMaxAdjustment
        ).clips
    }

    // Adjustments come back keyed by clip id, and a clip with no entry gets a bonus of 0.
    val templated = templateEngine.apply(
        template,
        candidates.map { candidate ->
            PreferenceTemplateEngine.TemplatedClip(
            id = candidate.id,
            score = candidate.score,
            reason = candidate.reason,
            reasons = candidate.reasons,
            signalStrength = candidate.signalProfile.primarySignalStrength().toDouble(),
            signalProfile = candidate.signalProfile,
            qualityTags = candidate.qualityTags,
            noveltyBonus = candidate.noveltyBonus
        )
        }
    ).let { result ->
        candidates.map { candidate ->
            val templateBonus = result.scoreAdjustments[candidate.id] ?: 0
            // The bonus is added before clamping, so a score of 95 with a bonus of +10 becomes 100
            // and confidence becomes 1.0.
            val finalScore = (candidate.score + templateBonus).coerceIn(0, 100)
            // templateBonus keeps the unclamped bonus, so 95 with +10 stores 10 although the score
            // rose by only 5.
            candidate.copy(score = finalScore, confidence = finalScore / 100f, templateBonus = templateBonus)
        }
    }

    // Only the clip list is returned, so the applied flag and adjustedCount are dropped here.
    return applyAiRerankSafely(templated, aiRerankEnabled, aiRerankWeight, aiRerankMaxAdjustment).clips
}

/**
 * AI 重排；未启用、候选为空或重排出错时原样返回候选列表。
 */
fun ClipRecallEngine.applyAiRerankSafely(
    candidates: List<CandidateClip>,
    aiRerankEnabled: Boolean? = null,
    aiRerankWeight: Double? = null,
    aiRerankMaxAdjustment: Int? = null
): AiApplyResult {
    // Each null argument falls back to its config value on its own, so a caller can override only
    // the weight.
    val rerankConfig = AiRerankEngine.RerankConfig(
        enabled = aiRerankEnabled ?: config.aiRerankEnabled,
        weight = aiRerankWeight ?: config.aiRerankWeight,
        maxAdjustment = aiRerankMaxAdjustment ?: config.aiRerankMaxAdjustment
    )

    if (!rerankConfig.enabled || candidates.isEmpty()) {
        return AiApplyResult(clips = candidates, applied = false, adjustedCount = 0)
    }

    return try {
        val result = aiRerankEngine.rerank(candidates, rerankConfig)
        val reranked = candidates.map { candidate ->
            val aiBonus = result.scoreAdjustments[candidate.id] ?: 0
            // A score of 3 with aiBonus -10 becomes 0, while aiBonus still records -10.
            val finalScore = (candidate.score + aiBonus).coerceIn(0, 100)
            candidate.copy(
                score = finalScore,
                confidence = finalScore / 100f,
                aiBonus = aiBonus
            )
        }
        AiApplyResult(
            clips = reranked,
            applied = true,
            adjustedCount = reranked.count { it.aiBonus != 0 }
        )
    } catch (_: Throwable) {
        // Any Throwable gives back the list exactly as passed in, with no aiBonus set.
        AiApplyResult(
            clips = candidates,
            applied = false,
            adjustedCount = 0
        )
    }
}
