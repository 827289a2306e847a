/*
 * Boolean callback whose invoke forwards the value and exporting flag to setExporting.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/** 更新导出锁。 */
internal class NewRunExportingSetter(
    private val exporting: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = setExporting(exporting, it)
}
