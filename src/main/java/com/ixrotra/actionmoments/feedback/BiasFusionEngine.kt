package com.ixrotra.actionmoments.feedback

import kotlin.math.exp
import kotlin.ranges.coerceAtLeast

/**
 * 偏置融合引擎：计算最终运行时生效的偏置。
 *
 * 公式：finalBias = alpha · aiBias + userWeight · userBias
 *
 * userWeight = betaMax · (1 - exp(-feedbackCount / n0))
 * → 样本少时用户偏置权重小，样本不足时 userBias 几乎不被采纳，优先信任 AI；
 *   样本多后 userBias 逐渐被采纳。
 */
class BiasFusionEngine(
    private val alpha: Float = 0.7f,
    private val betaMax: Float = 1.0f,
    private val n0: Double = 20.0
) {
    /**
     * 融合 AI 偏置与用户偏置。
     * @param aiBias AI 给出的采样参数偏置
     * @param userBias 用户反馈学习产生的端侧偏置
     * @param feedbackCount 累计有效反馈数
     * @return 最终运行时偏置
     */
    fun fuse(aiBias: LocalParamBias, userBias: LocalParamBias, feedbackCount: Int): LocalParamBias {
        // With the defaults, 20 feedbacks give userWeight = 1 - e^-1 ≈ 0.632, and 0 feedbacks give
        // 0, so the result is just 0.7 · aiBias.
        val userWeight = computeUserWeight(feedbackCount)
        // The weights need not sum to 1: at saturation the result is 0.7 · aiBias + 1.0 ·
        // userBias, so it can exceed either input.
        return aiBias.scale(alpha).plus(userBias.scale(userWeight))
    }

    /** userWeight = betaMax · (1 - exp(-n / n0))，样本少时偏小，样本多后增长 */
    fun computeUserWeight(feedbackCount: Int): Float {
        // Negative counts are treated as zero, so the weight never goes below 0 and user bias is
        // never inverted.
        val n = feedbackCount.coerceAtLeast(0)
        return (betaMax * (1.0 - exp(-n / n0))).toFloat()
    }
}
