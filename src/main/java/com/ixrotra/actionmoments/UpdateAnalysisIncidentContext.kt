/*
 * Writes an "analysis" section into the log's incident context from the current request id, video,
 * depth, stage, candidate count and cache progress, with caller-supplied keys merged in.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.util.FileLog

/**
 * Records where the running analysis stands in the log's incident context, so a crash report
 * tells which video, depth, stage and pipeline counts were in play.
 */
internal fun updateAnalysisIncidentContext(
    remoteCameraSession: RemoteCameraSession,
    scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    downloadCoordinator: RemoteDownloadCoordinator,
    analysisDepthState: MutableState<AnalysisDepth>,
    analysisStageState: MutableState<AnalysisStage>,
    analysisRequestId: Long,
    targetVideoUri: Uri,
    diagnostics: ClipRecallEngine.PipelineDiagnostics,
    extra: Map<String, String?>,
) {
    // Keys in extra are added last, so an extra key with a standard name replaces that entry. The
    // candidate count prefers the diagnostics already held in state and uses the passed
    // diagnostics only when that state is null. The remote video name and cache progress may go in
    // as null values.
    FileLog.updateContext(
        "analysis",
        mapOf(
            "requestId" to analysisRequestId.toString(),
            "video" to targetVideoUri.toString(),
            "remoteVideo" to remoteCameraSession.selectedVideoMetadata?.displayName,
            "depth" to analysisDepthState.value.name,
            "stage" to analysisStageState.value.name,
            "finalCandidates" to (scanDiagnosticsState.value ?: diagnostics).finalCandidateCount.toString(),
            "cacheProgress" to downloadCoordinator.cacheDownloadFraction?.toString(),
        ) + extra
    )
}
