/*
 * Switches the current analysis to the FAST_PLUS depth and runs it again on the same video. The
 * single function first passes the earlier assistant export URIs to deleteAssistantExportedUris.
 * It then updates the in-memory depth, clears the pending-upgrade flag and saves the new depth to
 * SharedPreferences, all before handing control to startAnalysis. Nearly every parameter is a
 * Compose state holder or snapshot list owned by the caller. This code reads none of them and
 * writes only two, forwarding the rest by name so startAnalysis works on the same shared objects.
 * Progress for the new run starts from resumeBaseFraction for the remote camera session and video.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.CompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Being a private top-level function, it can be called only from this file, and as a suspend
 * function only from a coroutine. The video URI is used twice: as targetUri for the new analysis
 * and, together with remoteCameraSession, as input to resumeBaseFraction. isPremiumUnlocked and
 * previousExportUris are plain values, so they hold whatever the caller had at the moment of the
 * call. Every other mutable argument is shared by reference with startAnalysis, so anything it
 * writes is visible to the caller.
 */
private suspend fun startAssistantFastPlusUpgrade(
    activity: MainActivity,
    prefs: SharedPreferences,
    video: Uri,
    analysisDepth: MutableState<AnalysisDepth>,
    latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    pendingFastPlusUpgrade: MutableState<Boolean>,
    selectedVideo: MutableState<Uri?>,
    remoteCameraSession: RemoteCameraSession,
    downloadCoordinator: RemoteDownloadCoordinator,
    previousExportUris: List<Uri>,
    fullResumePositionMs: MutableState<Long>,
    isPremiumUnlocked: Boolean,
    scope: CoroutineScope,
    scanUseCase: ScanVideoUseCase,
    analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    session: MainSessionViewModel,
    scanRequestId: MutableState<Long>,
    analysisStage: MutableState<AnalysisStage>,
    analysisJob: MutableState<Job?>,
    panoramaVideoInfo: MutableState<PanoramaVideoInfo?>,
    premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
    analysisErrorMessage: MutableState<String?>,
    analysisSubstage: MutableState<AnalysisSubstage?>,
    checkpointSnapshotTransitionActive: MutableState<Boolean>,
    checkpointSnapshotTransitionTargetProgress: MutableState<Float>,
    activeAnalysisDepth: MutableState<AnalysisDepth?>,
    scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    analysisStartMs: MutableState<Long>,
    analysisDurationMs: MutableState<Long>,
    playMode: MutableState<PlayMode>,
    currentPositionMs: MutableLongState,
    videoDurationMs: MutableLongState,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    continuePendingAssistantAction: Ref.ObjectRef<(() -> Unit)?>,
    recentToastAtMs: MutableMap<String, Long>,
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    nearMissExpanded: MutableState<Boolean>,
    activeClipId: MutableState<String?>,
    timelineFocusClipId: MutableState<String?>,
    exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    exporting: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    scanProgress: MutableState<Float?>,
    analysisSourceVideo: MutableState<Uri?>,
    remoteCameraBrandRouter: RemoteCameraBrandRouter,
    sessionScope: CoroutineScope,
    samplingPreview: SamplingPreviewController,
    samplingMode: MutableState<SamplingMode>,
    assistantPendingState: MutableState<AssistantPendingState?>,
) {
    // Called before any state is written, so the earlier exports are handled ahead of the depth
    // change and the new scan. This function does not clear assistantLastExportedUris itself; that
    // holder is passed to startAnalysis unchanged.
    deleteAssistantExportedUris(previousExportUris, activity)
    // Set before startAnalysis is called, so the analysisDepth holder it receives already reads
    // FAST_PLUS. activeAnalysisDepth and latestCompletedAnalysisDepth are not touched here and
    // keep whatever values they held from the earlier run.
    analysisDepth.value = AnalysisDepth.FAST_PLUS
    // Reset before the new run begins. The same holder is also forwarded to startAnalysis, so that
    // call starts with the flag reading false.
    pendingFastPlusUpgrade.value = false
    // Saves the choice so it outlasts this session: the stored value is the enum constant's name,
    // the string FAST_PLUS, under the key analysis_depth. apply() updates the in-memory
    // preferences at once and writes to disk in the background, so the call does not block, and
    // any write failure is not reported here.
    prefs.edit().putString("analysis_depth", AnalysisDepth.FAST_PLUS.name).apply()
    // The upgrade never resumes from a faster pass: only the base fraction computed for this
    // session and video is used as the resume point.
    startAnalysis(
        downloadCoordinator = downloadCoordinator,
        isPremiumUnlocked = isPremiumUnlocked,
        remoteCameraSession = remoteCameraSession,
        scope = scope,
        activity = activity,
        scanUseCase = scanUseCase,
        analysisResultCache = analysisResultCache,
        clips = clips,
        nearMissClips = nearMissClips,
        promotedNearMissIds = promotedNearMissIds,
        baseAnalyzedClips = baseAnalyzedClips,
        timelineScanSegments = timelineScanSegments,
        timelineNearMissSegments = timelineNearMissSegments,
        timelineSelectedSegments = timelineSelectedSegments,
        session = session,
        analysisDepth = analysisDepth,
        scanRequestId = scanRequestId,
        analysisStage = analysisStage,
        analysisJob = analysisJob,
        panoramaVideoInfo = panoramaVideoInfo,
        selectedVideo = selectedVideo,
        premiumUnlockPrompt = premiumUnlockPrompt,
        analysisErrorMessage = analysisErrorMessage,
        analysisSubstage = analysisSubstage,
        checkpointSnapshotTransitionActive = checkpointSnapshotTransitionActive,
        checkpointSnapshotTransitionTargetProgress = checkpointSnapshotTransitionTargetProgress,
        latestCompletedAnalysisDepth = latestCompletedAnalysisDepth,
        activeAnalysisDepth = activeAnalysisDepth,
        scanDiagnostics = scanDiagnostics,
        analysisStartMs = analysisStartMs,
        analysisDurationMs = analysisDurationMs,
        playMode = playMode,
        currentPositionMs = currentPositionMs,
        videoDurationMs = videoDurationMs,
        fullResumePositionMs = fullResumePositionMs,
        assistantLastResultMessage = assistantLastResultMessage,
        assistantLastExportedClipCount = assistantLastExportedClipCount,
        assistantLastExportedDurationMs = assistantLastExportedDurationMs,
        assistantLastExportedUris = assistantLastExportedUris,
        mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
        continuePendingAssistantAction = continuePendingAssistantAction,
        recentToastAtMs = recentToastAtMs,
        selectedTemplate = selectedTemplate,
        nearMissExpanded = nearMissExpanded,
        activeClipId = activeClipId,
        timelineFocusClipId = timelineFocusClipId,
        exportProgress = exportProgress,
        exporting = exporting,
        scanning = scanning,
        scanProgress = scanProgress,
        analysisSourceVideo = analysisSourceVideo,
        remoteCameraBrandRouter = remoteCameraBrandRouter,
        sessionScope = sessionScope,
        samplingPreview = samplingPreview,
        samplingMode = samplingMode,
        assistantPendingState = assistantPendingState,
        pendingFastPlusUpgrade = pendingFastPlusUpgrade,
        targetUri = video,
        progressBaseFraction = resumeBaseFraction(remoteCameraSession, video),
    )
}
