/*
 * No-argument callback that hands the log-text and viewer-visibility states to openLogViewer; the
 * class itself neither reads nor writes them.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class OpenLogViewerAction(
    private val logViewerTextState: MutableState<String>,
    private val showLogViewerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openLogViewer(logViewerTextState, showLogViewerState)
    }
}
