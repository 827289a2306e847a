/*
 * Turns each feedback event into a small step on four bias components and keeps the bias and the
 * event count in private SharedPreferences, reloading both on construction. onFeedback raises the
 * count, derives a step from the action weight, a saturating β(count) and the learning rate, moves
 * each component by the step times a score, clamps it and saves. reset zeroes both in memory and
 * in storage. Only these two methods can change bias and feedbackCount.
 */
package com.ixrotra.actionmoments.feedback

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlin.math.exp
import kotlin.ranges.coerceIn

/**
 * 本地参数层学习器：把用户反馈信号累积转换为端侧偏置。
 *
 * 核心公式：bias[i] = clamp(bias[i] + signalWeight · β(n) · LEARNING_RATE · score[i], ±BIAS_CLAMP)
 *   - β(n) = BETA_MAX · (1 - exp(-n / N0))，样本少时权重小、样本多后饱和
 *
 * 偏置只在本地持久化，不上传。
 */
class LocalParamLearner(context: Context) {

    /**
     * Declared before bias and feedbackCount because initializers run in order and both read
     * prefs.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 当前累积偏置（只读快照） */
    var bias: LocalParamBias = loadBias()
        private set

    var feedbackCount: Int = prefs.getInt(KEY_FEEDBACK_COUNT, 0)
        private set

    /**
     * 收到一条用户反馈事件，更新偏置。
     * @param event 反馈事件（含 signalProfile 中的各维度分数）
     */
    fun onFeedback(event: UserFeedbackEvent) {
        // The count is raised before β is computed, so the first event uses β(1) = 1 − e^(−1/20) ≈
        // 0.049, not β(0) = 0, which would have no effect.
        feedbackCount += 1
        val beta = computeBeta(feedbackCount)

        // At n = 20, EXPORTED gives β ≈ 0.632 and w ≈ 1.0 · 0.632 · 0.012 ≈ 0.0076, so a
        // motionScore of 0.5 lifts the motion bias by about 0.0038. Negative weights such as
        // DELETED make w negative and push every component down.
        val w = event.action.signalWeight * beta * LEARNING_RATE
        val sp = event.signalProfile

        // contribution = signalWeight · beta · scoreValue
        val personC = (sp.personActionScore).coerceIn(0f, 1f)
        // Scores are held to [0, 1] so the sign of the change comes only from signalWeight; the
        // sparse product is then also in [0, 1].
        val motionC = (sp.motionScore).coerceIn(0f, 1f)
        val cameraC = (sp.cameraMotionScore).coerceIn(0f, 1f)
        // 稀疏项：运动分数 × (1 - 运镜分数)
        val sparseC = motionC * (1f - cameraC)

        // Clamping after each step means a component held at ±0.25 stays there under more feedback
        // in the same direction but moves at once on opposite feedback.
        val newBias = LocalParamBias(
            personActionBias = (bias.personActionBias + w * personC).coerceIn(-BIAS_CLAMP, BIAS_CLAMP),
            motionThresholdBias = (bias.motionThresholdBias + w * motionC).coerceIn(-BIAS_CLAMP, BIAS_CLAMP),
            cameraMotionBias = (bias.cameraMotionBias + w * cameraC).coerceIn(-BIAS_CLAMP, BIAS_CLAMP),
            sparseThresholdBias = (bias.sparseThresholdBias + w * sparseC).coerceIn(-BIAS_CLAMP, BIAS_CLAMP)
        )

        bias = newBias
        persistBias()
        Log.d(TAG, "onFeedback action=${event.action} beta=%.3f bias=$newBias".format(beta))
    }

    /** 重置所有偏置（还原默认），清空相关 SharedPreferences */
    fun reset() {
        bias = LocalParamBias()
        // With the count back at 0, β starts small again, so learning after a reset is slow.
        feedbackCount = 0
        prefs.edit()
            .remove(KEY_PERSON_ACTION_BIAS)
            .remove(KEY_MOTION_THRESHOLD_BIAS)
            .remove(KEY_CAMERA_MOTION_BIAS)
            .remove(KEY_SPARSE_THRESHOLD_BIAS)
            .remove(KEY_FEEDBACK_COUNT)
            .apply()
        Log.d(TAG, "bias reset")
    }

    // ── 内部 ──────────────────────────────────────────────────────────────────

    /** β(n) = BETA_MAX · (1 - exp(-n / N0))：n 小时权重小，n 大时饱和到 BETA_MAX */
    private fun computeBeta(n: Int): Float = (BETA_MAX * (1.0 - exp(-n / N0))).toFloat()

    private fun loadBias(): LocalParamBias = LocalParamBias(
        personActionBias = prefs.getFloat(KEY_PERSON_ACTION_BIAS, 0f),
        motionThresholdBias = prefs.getFloat(KEY_MOTION_THRESHOLD_BIAS, 0f),
        cameraMotionBias = prefs.getFloat(KEY_CAMERA_MOTION_BIAS, 0f),
        sparseThresholdBias = prefs.getFloat(KEY_SPARSE_THRESHOLD_BIAS, 0f)
    )

    private fun persistBias() {
        prefs.edit()
            .putFloat(KEY_PERSON_ACTION_BIAS, bias.personActionBias)
            .putFloat(KEY_MOTION_THRESHOLD_BIAS, bias.motionThresholdBias)
            .putFloat(KEY_CAMERA_MOTION_BIAS, bias.cameraMotionBias)
            .putFloat(KEY_SPARSE_THRESHOLD_BIAS, bias.sparseThresholdBias)
            .putInt(KEY_FEEDBACK_COUNT, feedbackCount)
            .apply()
    }

    companion object {
        private const val TAG = "LocalParamLearner"
        private const val PREFS_NAME = "local_param_bias"
        private const val KEY_PERSON_ACTION_BIAS = "person_action_bias"
        private const val KEY_MOTION_THRESHOLD_BIAS = "motion_threshold_bias"
        private const val KEY_CAMERA_MOTION_BIAS = "camera_motion_bias"
        private const val KEY_SPARSE_THRESHOLD_BIAS = "sparse_threshold_bias"
        private const val KEY_FEEDBACK_COUNT = "feedback_count"

        // ── 学习参数 ──
        private const val LEARNING_RATE = 0.012f
        private const val BETA_MAX = 1.0f
        private const val N0 = 20.0
        /** 偏置 clamp 上限，避免单向累积过度 */
        private const val BIAS_CLAMP = 0.25f
    }
}
