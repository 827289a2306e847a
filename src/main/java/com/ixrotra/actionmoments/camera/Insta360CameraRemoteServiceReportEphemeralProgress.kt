/*
 * Reports a fresh download at its start: fraction 0, no bytes copied, the expected total (possibly
 * null), and the URI of the cache file.
 */
package com.ixrotra.actionmoments.camera

import android.net.Uri

import java.io.File

private suspend fun reportEphemeralProgress(
    onProgress: suspend (RemoteDownloadProgress) -> Unit,
    expectedBytes: Long?,
    cacheFile: File,
) {
    onProgress(
        RemoteDownloadProgress(
            fraction = 0f,
            bytesCopied = 0L,
            totalBytes = expectedBytes,
            localCacheUri = Uri.fromFile(cacheFile),
        ),
    )
}
