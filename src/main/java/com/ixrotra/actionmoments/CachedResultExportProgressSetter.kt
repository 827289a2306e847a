/*
 * Turns the export-progress state into a function value; callers push progress or null, and
 * setExportProgress receives both state and value.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase

/** 更新导出进度。 */
internal class CachedResultExportProgressSetter(
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>
) : (ExportSelectionUseCase.Progress?) -> Unit {
    override fun invoke(it: ExportSelectionUseCase.Progress?) = setExportProgress(exportProgress, it)
}
