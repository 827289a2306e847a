/*
 * A file-private listener that accepts any depth and does nothing with it.
 */
package com.ixrotra.actionmoments.ui

private object AnalysisPanelCardDepthListener : (AnalysisDepth) -> Unit {
    override fun invoke(depth: AnalysisDepth) = Unit
}
