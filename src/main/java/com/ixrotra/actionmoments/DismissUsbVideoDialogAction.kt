/*
 * Calling it while the USB dialog is already closed still leaves the flag false.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

// 关闭 USB 视频选择弹窗：仅关掉对应弹窗标志（入口 MainActivity）。
internal class DismissUsbVideoDialogAction(
    private val showUsbVideoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUsbVideoDialog.value = false
    }
}
