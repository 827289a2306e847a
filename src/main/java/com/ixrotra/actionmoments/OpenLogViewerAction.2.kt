package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/**
 * Action that opens the log viewer, filling its text state and its visibility flag.
 */
class OpenLogViewerAction(
    private val logViewerText: MutableState<String>,
    private val showLogViewer: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        appScreenOpenLogViewer(logViewerText, showLogViewer)
    }
}
