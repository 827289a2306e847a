/*
 * Reports copy progress: bytesCopied is always set, while fraction, totalBytes and localCacheUri
 * are nullable.
 */
package com.ixrotra.actionmoments.camera

import android.net.Uri

data class RemoteDownloadProgress(
    val fraction: Float?,
    val bytesCopied: Long,
    val totalBytes: Long?,
    val localCacheUri: Uri? = null,
)
