/*
 * Describes a cached video by its URI and size, and says whether an existing copy was reused.
 */
package com.ixrotra.actionmoments.camera

import android.net.Uri

data class AnalysisCacheResult(
    val uri: Uri,
    val reusedExisting: Boolean = false,
    val fileSizeBytes: Long
)
