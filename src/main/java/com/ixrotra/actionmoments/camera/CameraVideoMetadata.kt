package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap

private data class CameraVideoMetadata(
    val durationMs: Long? = null,
    val thumbnailBitmap: Bitmap? = null,
)
