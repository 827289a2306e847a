/*
 * Wraps the diagnostics state as a function value; a caller hands over pipeline diagnostics or
 * null, and setScanDiagnostics gets them with the state.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.ClipRecallEngine

/** 更新诊断面板。 */
internal class CachedResultScanDiagnosticsSetter(
    private val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>
) : (ClipRecallEngine.PipelineDiagnostics?) -> Unit {
    override fun invoke(it: ClipRecallEngine.PipelineDiagnostics?) = setScanDiagnostics(scanDiagnostics, it)
}
