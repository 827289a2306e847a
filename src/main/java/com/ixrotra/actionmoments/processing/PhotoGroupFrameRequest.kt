/*
 * Carries the time, in milliseconds, of one video frame to export.
 */
package com.ixrotra.actionmoments.processing

data class PhotoGroupFrameRequest(
    val timeMs: Long,
)
