package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.util.FileLog
import kotlinx.coroutines.Job

/**
 * Stops the running analysis: its job is cancelled and its request id retired, so nothing it
 * still posts is applied. The clips found so far stay on screen and the stage reads ABORTED.
 */
internal fun stopAnalysis(
    downloadCoordinator: RemoteDownloadCoordinator,
    scanRequestId: MutableState<Long>,
    scanning: MutableState<Boolean>,
    analysisStage: MutableState<AnalysisStage>,
    analysisJob: MutableState<Job?>,
    checkpointSnapshotTransitionActive: MutableState<Boolean>,
    checkpointSnapshotTransitionTargetProgress: MutableState<Float>,
    latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    activeAnalysisDepth: MutableState<AnalysisDepth?>,
    pendingFastPlusUpgrade: MutableState<Boolean>,
    assistantPendingState: MutableState<AssistantPendingState?>,
    analysisErrorMessage: MutableState<String?>,
    analysisSubstage: MutableState<AnalysisSubstage?>,
    analysisStartMs: MutableState<Long>,
    analysisDurationMs: MutableState<Long>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
) {
    // Logged before anything is reset, so the entry records the run being stopped, not the cleared
    // state.
    FileLog.d("Analysis", "stopAnalysis request=${scanRequestId.value} active=${activeAnalysisDepth.value} latestCompleted=${latestCompletedAnalysisDepth.value}")
    analysisJob.value?.cancel()
    analysisJob.value = null
    // A new id makes results still posted under the old one mismatch, so a late callback from the
    // cancelled job is not applied.
    scanRequestId.value = scanRequestId.value + 1L
    downloadCoordinator.endCachePhase()
    setScanning(scanning, false)
    setAnalysisStage(analysisStage, AnalysisStage.ABORTED)
    setAnalysisSubstage(analysisSubstage, null)
    analysisErrorMessage.value = null
    setCheckpointSnapshotTransitionActive(checkpointSnapshotTransitionActive, false)
    checkpointSnapshotTransitionTargetProgress.value = 0f
    activeAnalysisDepth.value = null
    // A queued upgrade and an assistant action waiting for this run are dropped with it.
    pendingFastPlusUpgrade.value = false
    assistantPendingState.value = null
    // Only a run that recorded a start time gets a duration; the floor at zero keeps a clock set
    // backward from producing a negative value.
    if (readAnalysisStartMs(analysisStartMs) > 0L) {
        writeAnalysisDurationMs(analysisDurationMs, (System.currentTimeMillis() - readAnalysisStartMs(analysisStartMs)).coerceAtLeast(0L))
    }
    // The scanned-range highlights go, while the clips found so far are left in place.
    timelineScanSegments.clear()
}
