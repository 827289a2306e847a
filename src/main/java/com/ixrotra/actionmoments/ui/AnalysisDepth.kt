/*
 * Analysis depth settings, where STANDARD is folded into FAST_PLUS wherever a depth is shown or
 * read back from storage.
 */
package com.ixrotra.actionmoments.ui

enum class AnalysisDepth {
    FAST,
    FAST_PLUS,
    STANDARD;

    /**
     * STANDARD is never returned, so users only ever see FAST or FAST_PLUS.
     */
    fun userVisibleDepth(): AnalysisDepth {
        return when (this) {
            FAST -> FAST
            STANDARD -> FAST_PLUS
            FAST_PLUS -> FAST_PLUS
        }
    }

    companion object {
        /**
         * Matching is an exact, case-sensitive name compare; for example "STANDARD" gives
         * FAST_PLUS, while null or any unknown string falls back to FAST.
         */
        fun fromStoredValue(value: String?): AnalysisDepth {
            return when (value) {
                FAST.name -> FAST
                FAST_PLUS.name -> FAST_PLUS
                STANDARD.name -> FAST_PLUS
                else -> FAST
            }
        }
    }
}
