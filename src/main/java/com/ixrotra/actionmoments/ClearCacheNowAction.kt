/*
 * Wraps cache clearing as a no-argument function object, so a settings screen can trigger it
 * without knowing what it depends on. The constructor captures the download coordinator, the
 * remote camera session, the activity, a coroutine scope, the cache settings store and the Compose
 * state holders for analysis progress, video selection, cache limits and usage, crash logs,
 * diagnostics and generated clips. invoke hands all of them unchanged to the top-level
 * clearCacheNow function. The state holders are shared with the rest of the screen, so anything
 * written through them shows up wherever those holders are read.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds references, not copies. Each MutableState and MutableLongState is the same holder the UI
 * reads, which is how clearCacheNow can reset analysis, selection and usage values in place.
 * downloadCoordinator is nullable and is passed through as it is, so any handling of null is left
 * to clearCacheNow.
 */
internal class ClearCacheNowAction(
    private val downloadCoordinator: RemoteDownloadCoordinator?,
    private val remoteCameraSession: RemoteCameraSession,
    private val activity: MainActivity,
    private val analysisJob: androidx.compose.runtime.MutableState<Job?>,
    private val checkpointSnapshotTransitionActive: androidx.compose.runtime.MutableState<Boolean>,
    private val checkpointSnapshotTransitionTargetProgress: androidx.compose.runtime.MutableState<Float>,
    private val latestCompletedAnalysisDepth: androidx.compose.runtime.MutableState<AnalysisDepth?>,
    private val selectedVideo: androidx.compose.runtime.MutableState<android.net.Uri?>,
    private val previewVideo: androidx.compose.runtime.MutableState<android.net.Uri?>,
    private val analysisSourceVideo: androidx.compose.runtime.MutableState<android.net.Uri?>,
    private val analysisStage: androidx.compose.runtime.MutableState<AnalysisStage>,
    private val analysisSubstage: androidx.compose.runtime.MutableState<AnalysisSubstage?>,
    private val analysisErrorMessage: androidx.compose.runtime.MutableState<String?>,
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val scope: CoroutineScope,
    private val analysisCacheLimitPreset: androidx.compose.runtime.MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytes: androidx.compose.runtime.MutableLongState,
    private val halfAvailableApproxBytes: androidx.compose.runtime.MutableLongState,
    private val analysisCacheUsageBytes: androidx.compose.runtime.MutableLongState,
    private val diagnosticUsageBytes: androidx.compose.runtime.MutableLongState,
    private val hasCrashLog: androidx.compose.runtime.MutableState<Boolean>,
    private val currentCrashFingerprint: androidx.compose.runtime.MutableState<String?>,
    private val diagnosticsUploadSummary: androidx.compose.runtime.MutableState<String?>,
    private val generatedClipSummary: androidx.compose.runtime.MutableState<GeneratedClipSummary>
) : () -> Unit {
    override fun invoke() {
    // Each argument is named after its parameter. Many parameters share a type, such as the three
    // Uri? states and the several Long states, so the names keep two holders from being swapped by
    // accident when the list is edited.
    clearCacheNow(
        downloadCoordinator = downloadCoordinator,
        remoteCameraSession = remoteCameraSession,
        activity = activity,
        analysisJob = analysisJob,
        checkpointSnapshotTransitionActive = checkpointSnapshotTransitionActive,
        checkpointSnapshotTransitionTargetProgress = checkpointSnapshotTransitionTargetProgress,
        latestCompletedAnalysisDepth = latestCompletedAnalysisDepth,
        selectedVideo = selectedVideo,
        previewVideo = previewVideo,
        analysisSourceVideo = analysisSourceVideo,
        analysisStage = analysisStage,
        analysisSubstage = analysisSubstage,
        analysisErrorMessage = analysisErrorMessage,
        analysisCacheSettingsStore = analysisCacheSettingsStore,
        scope = scope,
        analysisCacheLimitPreset = analysisCacheLimitPreset,
        analysisCacheLimitBytes = analysisCacheLimitBytes,
        halfAvailableApproxBytes = halfAvailableApproxBytes,
        analysisCacheUsageBytes = analysisCacheUsageBytes,
        diagnosticUsageBytes = diagnosticUsageBytes,
        hasCrashLog = hasCrashLog,
        currentCrashFingerprint = currentCrashFingerprint,
        diagnosticsUploadSummary = diagnosticsUploadSummary,
        generatedClipSummary = generatedClipSummary
    )
    }
}
