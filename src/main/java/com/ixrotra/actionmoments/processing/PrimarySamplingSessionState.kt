/*
 * Bundles sampling session state: two Long-keyed frame-stats caches, pending intervals, an
 * optional latest sample time and a counter starting at zero.
 */
package com.ixrotra.actionmoments.processing

internal data class PrimarySamplingSessionState(
    val sampleCache: LinkedHashMap<Long, FrameStats>,
    val decodedFrameCache: Map<Long, FrameStats>,
    val pendingIntervals: List<AdaptiveInterval>,
    val latestPrimarySampleTimeMs: Long? = null,
    val insertionOrder: Int = 0,
)
