package com.ixrotra.actionmoments

import android.widget.Toast

private class ExportVideoWaitingToast(
    private val activity: MainActivity
) : () -> Unit {
    /**
     * Tells the user the export must wait until the original video finishes downloading.
     */
    override fun invoke() {
        Toast.makeText(
            activity,
            R.string.toast_waiting_original_download,
            Toast.LENGTH_SHORT
        ).show()
    }
}
