/*
 * Float? callback over the scan-progress state; null passes through to setScanProgress unchanged.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/**
 * 更新扫描进度。
 */
internal class CachedResultScanProgressSetter(
    private val scanProgress: MutableState<Float?>
) : (Float?) -> Unit {
    override fun invoke(it: Float?) = setScanProgress(scanProgress, it)
}
