package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.util.FileLog

/** Fills the log viewer with the recent diagnostic log and shows it. */
internal fun openLogViewer(logViewerText: MutableState<String>, showLogViewer: MutableState<Boolean>) {
    // The excerpt is read again on every open, so the viewer shows the log as it is now.
    logViewerText.value = FileLog.recentDiagnosticExcerpt()
    showLogViewer.value = true
}
