/*
 * Zero-argument action that passes the activity, the phone video access flag and the USB dialog
 * visibility state to MainActivity.openUsbVideoDialog.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

class OpenUsbVideoDialogAction(
    private val activity: MainActivity,
    private val hasPhoneVideoAccess: MutableState<Boolean>,
    private val showUsbVideoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        MainActivity.openUsbVideoDialog(activity, hasPhoneVideoAccess, showUsbVideoDialog)
    }
}
