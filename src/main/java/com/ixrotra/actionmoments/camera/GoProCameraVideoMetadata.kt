/*
 * Optional video duration and thumbnail, both null by default when unknown.
 */
package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap

internal data class GoProCameraVideoMetadata(
    val durationMs: Long? = null,
    val thumbnailBitmap: Bitmap? = null
)
