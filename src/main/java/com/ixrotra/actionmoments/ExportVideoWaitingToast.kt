/*
 * A no-argument callback, bound to the activity, that shows the short
 * waiting-for-original-download toast.
 */
package com.ixrotra.actionmoments

import android.widget.Toast

internal class ExportVideoWaitingToast(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Toast.makeText(activity, R.string.toast_waiting_original_download, Toast.LENGTH_SHORT).show()
    }
}
