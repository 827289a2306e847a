/*
 * Holds how many generated clips were deleted and which URIs remain.
 */
package com.ixrotra.actionmoments.media

import android.net.Uri

data class ClearGeneratedClipsResult(
    val deletedCount: Int,
    val remainingUris: List<Uri> = emptyList()
)
