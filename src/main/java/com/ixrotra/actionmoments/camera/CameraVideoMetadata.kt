/*
 * Optional duration and thumbnail for a video, visible only within this module.
 */
package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap

internal data class CameraVideoMetadata(
    val durationMs: Long? = null,
    val thumbnailBitmap: Bitmap? = null,
)
