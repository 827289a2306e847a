/*
 * Uploads the latest diagnostics bundle and returns its receipt, or failure, as Result.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.util.DiagnosticsUploadClient

import kotlin.Result

internal suspend fun uploadDiagnosticsResult(activity: MainActivity): Result<DiagnosticsUploadClient.Receipt> =
    DiagnosticsUploadClient.uploadLatestBundle(activity)
