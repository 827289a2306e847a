/*
 * Builds a one-line upload status text from a localized status label, a detail and a short
 * date-time joined with " · ", or returns null when there is no status.
 */
package com.ixrotra.actionmoments.ui

import android.content.Context
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.formatFileSize
import com.ixrotra.actionmoments.util.DiagnosticsUploadClient
import java.text.DateFormat
import java.util.Date

internal fun buildDiagnosticsUploadSummary(
    context: Context,
    status: String?,
    receipt: DiagnosticsUploadClient.Receipt? = null,
    errorMessage: String? = null,
    updatedAtMs: Long? = null
): String? {
    if (status.isNullOrBlank()) return null
    val statusLabel = when (status) {
        "success" -> context.getString(R.string.settings_upload_status_success)
        "failed" -> context.getString(R.string.settings_upload_status_failed)
        else -> status
    }
    // On success the detail is the formatted receipt size if it is above zero. On failure it is
    // the first 40 characters of the error if they are not blank. Missing parts are dropped by
    // listOfNotNull.
    return listOfNotNull(
        statusLabel,
        when (status) {
            "success" -> receipt?.size?.takeIf { it > 0L }?.let(::formatFileSize)
            "failed" -> errorMessage?.take(40)?.takeIf { it.isNotBlank() }
            // Unknown statuses are shown as-is, without details or timestamp.
            else -> return statusLabel
        },
        updatedAtMs?.takeIf { it > 0L }?.let {
            // Uses the default locale's short date and time style, and timestamps of zero or less
            // are left out.
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(it))
        }
    ).joinToString(" · ")
}
