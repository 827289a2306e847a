package com.ixrotra.actionmoments.feedback

/**
 * 用户反馈动作类型枚举：
 *  - 正向信号：导出、手动微调、档位升级、循环播放
 *  - 负向信号：删除、秒关
 *
 * signalWeight：每种动作对偏置学习的方向与权重（正值为正向，负值为负向，绝对值为影响强度）
 */
enum class FeedbackAction(val signalWeight: Float) {
    EXPORTED(1.0f),           // 导出：正向，强信号
    MANUAL_TRIM(0.9f),        // 手动微调：正向
    DEPTH_UPGRADED(0.6f),     // 档位升级：正向
    /**
     * Qualifies only when playback repeats at least LOOP_PLAY_MIN_REPEATS times.
     */
    LOOP_PLAY(0.4f),          // 循环播放 ≥ 2 次：正向
    DELETED(-0.8f),           // 删除：负向，强信号
    /**
     * Negative weights push every dimension the clip scored on downward, in proportion to its
     * scores.
     */
    QUICK_SKIP(-0.2f);        // 秒关：负向，弱信号

    companion object {
        const val LOOP_PLAY_MIN_REPEATS = 2
    }
}
