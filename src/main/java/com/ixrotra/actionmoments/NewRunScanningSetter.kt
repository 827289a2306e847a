/*
 * Boolean callback that forwards each value and the scanning flag to setScanning.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/**
 * 更新扫描锁。
 */
internal class NewRunScanningSetter(
    private val scanning: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = setScanning(scanning, it)
}
