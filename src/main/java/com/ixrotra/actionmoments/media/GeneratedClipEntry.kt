/*
 * Carries one generated clip's URI with its duration in milliseconds and size in bytes.
 */
package com.ixrotra.actionmoments.media

import android.net.Uri

internal data class GeneratedClipEntry(
    val uri: Uri,
    val durationMs: Long,
    val sizeBytes: Long
)
