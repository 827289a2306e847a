/*
 * Optional capture time, duration and size of a video; null means unknown.
 */
package com.ixrotra.actionmoments

internal data class LocalVideoMetadata(
    val capturedAtEpochMs: Long?,
    val durationMs: Long?,
    val fileSizeBytes: Long?,
)
