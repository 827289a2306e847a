package com.ixrotra.actionmoments.processing

/**
 * 候选短视频选项：用户可选的输出时长 + 对应的配置覆盖值。
 */
data class CandidateShortClipOption(
    val key: String,
    val seedMinSegmentMs: Long,
    val seedMaxSegmentMs: Long,
    val mergedMaxClipMs: Long
)

/**
 * 用选项覆盖召回配置中的片段时长上下限与合并后最大时长。
 */
fun ClipRecallEngine.RecallConfig.applyCandidateShortClipOption(
    option: CandidateShortClipOption
): ClipRecallEngine.RecallConfig = copy(
    seedMinSegmentMs = option.seedMinSegmentMs,
    seedMaxSegmentMs = option.seedMaxSegmentMs,
    mergedMaxClipMs = option.mergedMaxClipMs
)
