/*
 * Reports the starting progress of a download resumed from a partial file, with the URI pointing
 * at that part file.
 */
package com.ixrotra.actionmoments.camera

import android.net.Uri

import java.io.File

import kotlin.ranges.coerceIn

private suspend fun reportResumedProgress(
    onProgress: suspend (RemoteDownloadProgress) -> Unit,
    expectedBytes: Long?,
    resumedFromBytes: Long,
    partFile: File,
) {
    // The fraction is null when the total is unknown and is clamped to 0..1. For example, 300 of
    // 1200 bytes gives 0.25.
    val resumedFraction = expectedBytes?.let { resumedFromBytes.toFloat() / it.toFloat() }?.coerceIn(0f, 1f)
    onProgress(
        RemoteDownloadProgress(
            fraction = resumedFraction,
            bytesCopied = resumedFromBytes,
            totalBytes = expectedBytes,
            localCacheUri = Uri.fromFile(partFile),
        ),
    )
}
