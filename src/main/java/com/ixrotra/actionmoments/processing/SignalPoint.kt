package com.ixrotra.actionmoments.processing

/**
 * The defaults describe a neutral point: centred motion at X 0.5, with zero coverage and zero
 * affinity.
 */
data class SignalPoint(
    val centerMs: Long,            // 信号时间中心（ms）
    val strength: Double,          // 信号强度
    val reason: SignalReason,      // 触发原因（亮度/帧差/重心/音频）
    val personAffinity: Double = 0.0, // 关注主题亲和度
    val cameraAffinity: Double = 0.0, // 当前相机来源亲和度
    val centroidX: Double = 0.5,   // 运动重心 X（0..1）
    val motionCoverage: Double = 0.0, // 运动覆盖面积占比
)
