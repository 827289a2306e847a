/*
 * Pairs a primary sampling state with a duration, a sample frame size and a frame request bucket.
 */
package com.ixrotra.actionmoments.processing

internal data class RecallContinuationCheckpoint(
    val durationMs: Long,
    val sampleFrameSizePx: Int,
    val frameRequestBucketMs: Long,
    val primaryState: PrimarySamplingSessionState,
)
