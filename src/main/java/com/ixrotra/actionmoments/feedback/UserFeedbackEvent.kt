package com.ixrotra.actionmoments.feedback

import com.ixrotra.actionmoments.model.ClipSignalProfile

/**
 * 用户反馈事件：记录一次对片段的反馈交互及该片段的信号画像。
 * signalProfile 供本地参数层学习使用。
 */
data class UserFeedbackEvent(
    val clipId: String,
    val signalProfile: ClipSignalProfile,
    val action: FeedbackAction,
    val timestampMs: Long = System.currentTimeMillis()
)
