/*
 * Publishes export progress reports into Compose state, writing each reported value to
 * exportProgress from a coroutine in the given scope.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.processing.ExportSelectionUseCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportProgressCollector(
    private val scope: CoroutineScope,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
) : (ExportSelectionUseCase.Progress) -> Unit {
    override fun invoke(progress: ExportSelectionUseCase.Progress) {
        // The write runs in a new coroutine, so it follows the scope's dispatcher and is dropped
        // if the scope is already cancelled.
        scope.launch { exportProgress.value = progress }
    }
}
