/*
 * Holds the reason labels attached to clips, along with the labels used for stage representatives.
 */
package com.ixrotra.actionmoments.model

/**
 * 片段命中原因标识常量集中管理。
 */
object ClipReasonIds {
    val LUMA_JUMP: String = "画面切换"
    val MOTION_CHANGE: String = "动作变化"
    val GENERIC_MOTION: String = "通用运动"
    val CAMERA_MOTION: String = "镜头运动"
    val PERSON_ACTION: String = "人物动作"
    val CENTROID_JUMP: String = "位置突变"
    val AUDIO_JUMP: String = "声量突增"
    val AUDIO_SUSTAIN: String = "持续高能量"
    val AUDIO_BREAKOUT: String = "静音后爆发"

    // 阶段代表文案。
    val STAGE_REPRESENTATIVE_SUFFIX: String = "代表"
    /**
     * Every stage label, including the fallback, ends with STAGE_REPRESENTATIVE_SUFFIX, so one
     * suffix check matches all six of them.
     */
    val STAGE_REPRESENTATIVE_FALLBACK: String = "阶段代表"
    val STAGE_REPRESENTATIVE_EARLY: String = "前段代表"
    val STAGE_REPRESENTATIVE_EARLY_MID: String = "中前段代表"
    val STAGE_REPRESENTATIVE_MID: String = "中段代表"
    val STAGE_REPRESENTATIVE_LATE_MID: String = "中后段代表"
    val STAGE_REPRESENTATIVE_LATE: String = "后段代表"
}
