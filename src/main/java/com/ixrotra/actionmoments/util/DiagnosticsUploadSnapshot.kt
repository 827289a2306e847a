/*
 * Holds the diagnostics upload state read back from a context map.
 */
package com.ixrotra.actionmoments.util

data class DiagnosticsUploadSnapshot(
    val status: String,
    val userInitiated: Boolean,
    val crashFingerprint: String?,
    val receipt: DiagnosticsUploadClient.Receipt?,
    val errorMessage: String?,
    val updatedAtMs: Long?
)
