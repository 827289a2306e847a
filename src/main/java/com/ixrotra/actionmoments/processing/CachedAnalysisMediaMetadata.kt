/*
 * Holds optional cached duration and panorama data, all null or false by default.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.PanoramaVideoInfo

internal data class CachedAnalysisMediaMetadata(
    val durationMs: Long? = null,
    val panoramaInfo: PanoramaVideoInfo? = null,
    val hasPanoramaInfo: Boolean = false
)
