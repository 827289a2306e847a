/*
 * Enumerates the selectable short-clip lengths. Each option carries its stored preference string,
 * along with the seed segment bounds and the merged-clip cap that the extension below copies into
 * a RecallConfig.
 */
package com.ixrotra.actionmoments.processing

enum class CandidateShortClipOption(
    val preferenceValue: String,
    val seedMinSegmentMs: Long,
    val seedMaxSegmentMs: Long,
    val mergedMaxClipMs: Long
) {
    SECONDS_3(
        preferenceValue = "3s",
        seedMinSegmentMs = 2_000L,
        seedMaxSegmentMs = 3_000L,
        mergedMaxClipMs = 9_000L
    ),
    SECONDS_5(
        preferenceValue = "5s",
        seedMinSegmentMs = 2_500L,
        seedMaxSegmentMs = 5_000L,
        mergedMaxClipMs = 10_000L
    ),
    SECONDS_8(
        preferenceValue = "8s",
        seedMinSegmentMs = 2_500L,
        seedMaxSegmentMs = 8_000L,
        mergedMaxClipMs = 12_000L
    );

    companion object {
        val DEFAULT = SECONDS_8
        /**
         * ALL lists the entries in declaration order: 3s, 5s, 8s.
         */
        val ALL: List<CandidateShortClipOption> = entries

        /**
         * Matching ignores case, so "8S" selects SECONDS_8; a null, empty or unknown value falls
         * back to DEFAULT, which is SECONDS_8.
         */
        fun fromPreferenceValue(value: String?): CandidateShortClipOption {
            return entries.firstOrNull { it.preferenceValue.equals(value, ignoreCase = true) } ?: DEFAULT
        }
    }
}

/**
 * 用选项覆盖召回配置中的片段时长上下限与合并后最大时长。
 */
fun ClipRecallEngine.RecallConfig.applyCandidateShortClipOption(
    option: CandidateShortClipOption
): ClipRecallEngine.RecallConfig = copy(
    minSegmentMs = option.seedMinSegmentMs,
    maxSegmentMs = option.seedMaxSegmentMs,
    maxMergedClipMs = option.mergedMaxClipMs
)
