/*
 * One video on the camera: its id, name and download URL, plus optional capture time, duration,
 * thumbnail and size.
 */
package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap

data class CameraVideoItem(
    val id: String,
    val displayName: String,
    val downloadUrl: String,
    val capturedAtLabel: String? = null,
    val capturedAtEpochMs: Long? = null,
    val durationMs: Long? = null,
    val thumbnailBitmap: Bitmap? = null,
    val fileSizeBytes: Long? = null,
    val hasAudio: Boolean = false,
)
