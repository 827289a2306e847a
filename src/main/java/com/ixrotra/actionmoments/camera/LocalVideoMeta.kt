package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap

/**
 * Either field may be null independently of the other.
 */
private data class LocalVideoMeta(
    val bitmap: Bitmap?,
    val durationMs: Long?
)
