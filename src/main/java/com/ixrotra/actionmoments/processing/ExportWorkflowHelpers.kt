/*
 * Runs a clip export off the main thread and turns its summary into user-facing text.
 * runExportSelectionWorkflow calls onBeforeExport, runs ExportSelectionUseCase on Dispatchers.IO
 * while forwarding progress, then builds panel and toast strings and packs them with the success
 * figures into an ExportWorkflowMessage. onAfterExport runs whether the export returns or throws.
 * Both builders choose their string by whether failedCount is zero.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.net.Uri
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.formatMs
import com.ixrotra.actionmoments.model.CandidateClip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runExportSelectionWorkflow(
    context: Context,
    video: Uri,
    clips: List<CandidateClip>,
    exportUseCase: ExportSelectionUseCase,
    exportOptions: ClipExporter.ExportOptions = ClipExporter.ExportOptions(),
    onBeforeExport: () -> Unit,
    onProgress: (ExportSelectionUseCase.Progress) -> Unit,
    onAfterExport: () -> Unit,
): ExportWorkflowMessage {
    // Called before the try, so if this throws, onAfterExport is never called.
    onBeforeExport()
    try {
        val summary = withContext(Dispatchers.IO) {
            exportUseCase.run(
                video,
                clips,
                exportOptions,
            ) { progress -> onProgress(progress) }
        }
        return ExportWorkflowMessage(
            panelText = buildExportPanelSummaryText(context, summary),
            toastText = buildExportToastText(context, summary),
            successCount = summary.successCount,
            successDurationMs = summary.successDurationMs,
            successUris = summary.successUris,
        )
    } finally {
        // Runs on success and on an exception, so the before and after callbacks stay paired.
        onAfterExport()
    }
}

internal fun buildExportPanelSummaryText(
    context: Context,
    summary: ExportSelectionUseCase.Summary,
): String {
    val albumName = context.getString(R.string.export_album_name)
    // With no failures the panel shows count, formatted duration and album; a nonzero failedCount
    // also adds that count and the first error.
    return if (summary.failedCount == 0) {
        context.getString(
            R.string.export_panel_summary_done,
            summary.successCount,
            formatMs(summary.successDurationMs),
            albumName,
        )
    } else {
        // Used when failures exist but no error text was recorded.
        val errorText = summary.firstError ?: context.getString(R.string.toast_export_unknown_error)
        context.getString(
            R.string.export_panel_summary_done_with_failures,
            summary.successCount,
            formatMs(summary.successDurationMs),
            albumName,
            summary.failedCount,
            errorText,
        )
    }
}

internal fun buildExportToastText(
    context: Context,
    summary: ExportSelectionUseCase.Summary,
): String {
    // On success the toast is a fixed string; only failures add the count and first error.
    return if (summary.failedCount == 0) {
        context.getString(R.string.toast_export_done)
    } else {
        val errorText = summary.firstError ?: context.getString(R.string.toast_export_unknown_error)
        context.getString(
            R.string.toast_export_done_with_failures,
            summary.failedCount,
            errorText,
        )
    }
}
