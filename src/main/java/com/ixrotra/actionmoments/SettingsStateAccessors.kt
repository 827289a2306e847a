/*
 * Thin getters and setters over single Compose MutableState values. Each one reads or writes value
 * directly, so a write recomposes readers like any state write, and none of them keeps state of
 * its own.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.util.ExportWatermarkSettings

/**
 * One-line reads and writes of AppScreen's settings and help states, called unqualified by the
 * settings actions.
 */
internal fun getShowHelp(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowClearUploadedLogsDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readHasCrashLog(state: MutableState<Boolean>): Boolean = state.value

internal fun readIncidentUploadAllowed(state: MutableState<Boolean>): Boolean = state.value

internal fun readExportWatermarkSettings(state: MutableState<ExportWatermarkSettings>): ExportWatermarkSettings = state.value

internal fun writeExportWatermarkSettings(state: MutableState<ExportWatermarkSettings>, value: ExportWatermarkSettings) {
    state.value = value
}
