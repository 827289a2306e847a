/*
 * Setting the flag to false again when the dialog is already closed leaves it false.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

// 关闭手机视频选择弹窗：仅关掉对应弹窗标志（入口 MainActivity）。
internal class DismissPhoneVideoDialogAction(
    private val showPhoneVideoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPhoneVideoDialog.value = false
    }
}
