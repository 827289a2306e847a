/*
 * Wraps openPhoneVideoDialog as a no-argument action, forwarding the activity and the two shared
 * states captured at construction.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

private class OpenPhoneVideoDialogAction(
    private val activity: MainActivity,
    private val hasPhoneVideoAccess: MutableState<Boolean>,
    private val showPhoneVideoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openPhoneVideoDialog(activity, hasPhoneVideoAccess, showPhoneVideoDialog)
    }
}
