/*
 * Resets the analysis side of the screen to idle and empties the on-disk analysis cache, then
 * refreshes the storage figures. The steps run in order on the caller's thread. The prefetch, the
 * remote choice and the analysis job are dropped first, then the video and stage holders are
 * cleared, and only then is the folder deleted and the user told.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.camera.ANALYSIS_CACHE_DIR
import com.ixrotra.actionmoments.camera.CameraAnalysisCachePolicy
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Stops any analysis, drops the prefetch and the chosen videos (their cached copies go with the
 * cache), deletes the analysis cache folder and refreshes the settings figures.
 */
internal fun clearCacheNow(
    downloadCoordinator: RemoteDownloadCoordinator?,
    remoteCameraSession: RemoteCameraSession,
    activity: MainActivity,
    analysisJob: MutableState<Job?>,
    checkpointSnapshotTransitionActive: MutableState<Boolean>,
    checkpointSnapshotTransitionTargetProgress: MutableState<Float>,
    latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    selectedVideo: MutableState<Uri?>,
    previewVideo: MutableState<Uri?>,
    analysisSourceVideo: MutableState<Uri?>,
    analysisStage: MutableState<AnalysisStage>,
    analysisSubstage: MutableState<AnalysisSubstage?>,
    analysisErrorMessage: MutableState<String?>,
    analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    scope: CoroutineScope,
    analysisCacheLimitPreset: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    analysisCacheLimitBytes: MutableLongState,
    halfAvailableApproxBytes: MutableLongState,
    analysisCacheUsageBytes: MutableLongState,
    diagnosticUsageBytes: MutableLongState,
    hasCrashLog: MutableState<Boolean>,
    currentCrashFingerprint: MutableState<String?>,
    diagnosticsUploadSummary: MutableState<String?>,
    generatedClipSummary: MutableState<GeneratedClipSummary>
) {
    // With no coordinator there is no prefetch to reset, so the call is skipped.
    downloadCoordinator?.resetPrefetch()
    remoteCameraSession.clearSelectedRemoteVideo()
    // The job is cancelled and then forgotten, so the holder no longer refers to it.
    analysisJob.value?.cancel()
    analysisJob.value = null
    // The checkpoint transition is switched off and its target progress is set back to 0.
    checkpointSnapshotTransitionActive.value = false
    checkpointSnapshotTransitionTargetProgress.value = 0f
    // With no completed depth, appScreenRunAssistantTemplate no longer treats the video as
    // analysed.
    latestCompletedAnalysisDepth.value = null
    selectedVideo.value = null
    previewVideo.value = null
    analysisSourceVideo.value = null
    // Stage, substage and error go back to IDLE, null and null.
    analysisStage.value = AnalysisStage.IDLE
    analysisSubstage.value = null
    analysisErrorMessage.value = null
    // The folder under the app's cache directory is deleted after the holders are cleared.
    CameraAnalysisCachePolicy.clearAllAnalysisCache(File(activity.cacheDir, ANALYSIS_CACHE_DIR))
    Toast.makeText(activity, activity.getString(R.string.toast_settings_cache_cleared), Toast.LENGTH_SHORT).show()
    // Called after the deletion, so the usage it reads reflects the emptied folder.
    refreshSettingsUsage(
        analysisCacheSettingsStore = analysisCacheSettingsStore,
        context = activity,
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
