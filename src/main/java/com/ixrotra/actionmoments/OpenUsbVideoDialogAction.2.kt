/*
 * Wraps openUsbVideoDialog as a no-argument action, forwarding the activity, the phone video
 * access state and the USB dialog flag.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

private class OpenUsbVideoDialogAction(
    private val activity: MainActivity,
    private val hasPhoneVideoAccess: MutableState<Boolean>,
    private val showUsbVideoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openUsbVideoDialog(activity, hasPhoneVideoAccess, showUsbVideoDialog)
    }
}
