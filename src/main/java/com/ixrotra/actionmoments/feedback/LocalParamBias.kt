/*
 * Holds four float bias components as an immutable value. scale multiplies every component by one
 * factor and plus adds two vectors component by component, which is how the fusion engine
 * evaluates alpha·ai + weight·user. isNeutral is true only if every component is strictly within
 * epsilon of zero.
 */
package com.ixrotra.actionmoments.feedback

/**
 * 端侧参数偏置向量（本地参数层）。
 * 偏置由用户反馈信号累积产生。
 *
 * 4 个维度：
 *  - personActionBias：人物动作偏置
 *  - motionThresholdBias：运动门槛偏置
 *  - cameraMotionBias：运镜偏置
 *  - sparseThresholdBias：稀疏阈值偏置
 */
data class LocalParamBias(
    val personActionBias: Float = 0f,
    val motionThresholdBias: Float = 0f,
    val cameraMotionBias: Float = 0f,
    val sparseThresholdBias: Float = 0f
) {
    fun isNeutral(epsilon: Float = 0.001f): Boolean =
        listOf(personActionBias, motionThresholdBias, cameraMotionBias, sparseThresholdBias)
            .all { kotlin.math.abs(it) < epsilon }

    fun scale(factor: Float): LocalParamBias = LocalParamBias(
        personActionBias = personActionBias * factor,
        motionThresholdBias = motionThresholdBias * factor,
        cameraMotionBias = cameraMotionBias * factor,
        sparseThresholdBias = sparseThresholdBias * factor
    )

    operator fun plus(other: LocalParamBias): LocalParamBias = LocalParamBias(
        personActionBias = personActionBias + other.personActionBias,
        motionThresholdBias = motionThresholdBias + other.motionThresholdBias,
        cameraMotionBias = cameraMotionBias + other.cameraMotionBias,
        sparseThresholdBias = sparseThresholdBias + other.sparseThresholdBias
    )

    /**
     * Replaces the generated data-class text and rounds each component to three decimals, so
     * 0.1234 prints as 0.123.
     */
    override fun toString(): String =
        "LocalParamBias(person=%.3f motion=%.3f camera=%.3f sparse=%.3f)".format(
            personActionBias, motionThresholdBias, cameraMotionBias, sparseThresholdBias
        )
}
