/*
 * Holds what AnalysisPlanResolver learns about one video: its media mode, duration, whether it is
 * remote, and any panorama inspection result.
 */
package com.ixrotra.actionmoments.processing.analysis

import com.ixrotra.actionmoments.PanoramaVideoInfo

data class AnalysisMediaProfile(
    val mediaMode: AnalysisMediaMode,
    val durationMs: Long,
    val isRemote: Boolean,
    val panoramaInfo: PanoramaVideoInfo? = null
)
