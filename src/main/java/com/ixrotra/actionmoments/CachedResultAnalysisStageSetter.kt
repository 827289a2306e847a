/*
 * Exposes the held stage state as an (AnalysisStage) -> Unit function that forwards every call to
 * setAnalysisStage.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.ui.AnalysisStage

/** 更新分析阶段。 */
internal class CachedResultAnalysisStageSetter(
    private val analysisStage: MutableState<AnalysisStage>
) : (AnalysisStage) -> Unit {
    override fun invoke(it: AnalysisStage) = setAnalysisStage(analysisStage, it)
}
