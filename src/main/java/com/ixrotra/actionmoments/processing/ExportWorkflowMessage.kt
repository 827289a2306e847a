/*
 * Carries the export's result text and success figures from the workflow to its caller.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri

internal data class ExportWorkflowMessage(
    val panelText: String,
    val toastText: String,
    val successCount: Int,
    val successDurationMs: Long,
    val successUris: List<Uri>,
)
