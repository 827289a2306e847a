/*
 * Reports an already-cached download as complete: fraction 1, copied and total bytes both equal
 * the cached size, and the URI points at the cache file.
 */
package com.ixrotra.actionmoments.camera

import android.net.Uri

import java.io.File

private suspend fun reportCachedProgress(
    onProgress: suspend (RemoteDownloadProgress) -> Unit,
    cachedSize: Long,
    cacheFile: File,
) {
    onProgress(
        RemoteDownloadProgress(
            fraction = 1f,
            bytesCopied = cachedSize,
            totalBytes = cachedSize,
            localCacheUri = Uri.fromFile(cacheFile),
        ),
    )
}
