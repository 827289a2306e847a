/*
 * Long callback that hands each analysis duration and its held state to setAnalysisDurationMs.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/** 更新本次分析总耗时。 */
internal class NewRunAnalysisDurationMsSetter(
    private val analysisDurationMs: MutableState<Long>
) : (Long) -> Unit {
    override fun invoke(it: Long) = setAnalysisDurationMs(analysisDurationMs, it)
}
