package com.ixrotra.actionmoments

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.ui.AnalysisDepth

/**
 * A new video starts from the stored depth choice: nothing has completed for it yet, and no
 * upgrade queued for the previous video carries over.
 */
internal fun resetAnalysisDepthForNewVideo(
    prefs: SharedPreferences,
    analysisDepth: MutableState<AnalysisDepth>,
    latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    pendingFastPlusUpgrade: MutableState<Boolean>,
) {
    // A missing "analysis_depth" entry passes null, leaving the default to fromStoredValue.
    analysisDepth.value = AnalysisDepth.fromStoredValue(prefs.getString("analysis_depth", null))
    latestCompletedAnalysisDepth.value = null
    // Cleared so that a FAST_PLUS upgrade queued for the previous video never starts on this one.
    pendingFastPlusUpgrade.value = false
}
