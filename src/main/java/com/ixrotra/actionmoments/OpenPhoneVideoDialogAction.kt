/*
 * Zero-argument action that passes the activity, the video access flag and the dialog visibility
 * state to MainActivity.openPhoneVideoDialog.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

class OpenPhoneVideoDialogAction(
    private val activity: MainActivity,
    private val hasPhoneVideoAccess: MutableState<Boolean>,
    private val showPhoneVideoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        MainActivity.openPhoneVideoDialog(activity, hasPhoneVideoAccess, showPhoneVideoDialog)
    }
}
