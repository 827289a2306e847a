package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.util.FileLog

/** Fills the log viewer with the recent log and crash lines, then shows it. */
internal fun openLogViewer(logViewerText: MutableState<String>, showLogViewer: MutableState<Boolean>) {
    logViewerText.value = FileLog.recentDiagnosticExcerpt()
    showLogViewer.value = true
}
