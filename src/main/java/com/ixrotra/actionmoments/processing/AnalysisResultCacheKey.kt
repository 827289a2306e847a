/*
 * Identifies a cached analysis result by media URI, depth and tuning signature.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.ui.AnalysisDepth

data class AnalysisResultCacheKey(
    val uri: String,
    val analysisDepth: AnalysisDepth,
    val tuningSignature: String
)
