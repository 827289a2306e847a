/*
 * Turns a picked library or USB video into a fresh analysis. It logs the pick, clears whatever was
 * left by the previous source (depth choice, camera selection, assistant flow), optionally evicts
 * cached results for this URI, and then passes everything else to startAnalysis. The function
 * keeps no state of its own and works only on the shared Compose states and maps it receives. The
 * order of the steps matters, because startAnalysis reads analysisDepth, the camera selection, the
 * assistant state and the result cache as they stand when it is called.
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
import com.ixrotra.actionmoments.ui.AssistantLidAction
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.util.FileLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * A video picked from the phone's library or a USB drive replaces whatever was in the workspace:
 * the depth goes back to the stored choice, a camera selection and any assistant work are
 * dropped, and the video is analysed. A finished result of the same video is shown again unless
 * [forceNew] asks for a fresh scan.
 */
internal fun handlePickedVideoUri(
    activity: MainActivity,
    remoteCameraSession: RemoteCameraSession,
    isPremiumUnlocked: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: SharedPreferences,
    analysisDepth: MutableState<AnalysisDepth>,
    latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    pendingFastPlusUpgrade: MutableState<Boolean>,
    downloadCoordinator: RemoteDownloadCoordinator,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    analysisJob: MutableState<Job?>,
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>,
    lastInvokedAssistantAction: MutableState<AssistantLidAction?>,
    checkpointSnapshotTransitionActive: MutableState<Boolean>,
    checkpointSnapshotTransitionTargetProgress: MutableState<Float>,
    activeAnalysisDepth: MutableState<AnalysisDepth?>,
    analysisSourceVideo: MutableState<Uri?>,
    analysisErrorMessage: MutableState<String?>,
    analysisDurationMs: MutableState<Long>,
    playMode: MutableState<PlayMode>,
    currentPositionMs: MutableLongState,
    videoDurationMs: MutableLongState,
    fullResumePositionMs: MutableState<Long>,
    selectedVideo: MutableState<Uri?>,
    nearMissExpanded: MutableState<Boolean>,
    activeClipId: MutableState<String?>,
    timelineFocusClipId: MutableState<String?>,
    exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    exporting: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    scanProgress: MutableState<Float?>,
    scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    analysisStage: MutableState<AnalysisStage>,
    analysisSubstage: MutableState<AnalysisSubstage?>,
    premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
    scanUseCase: ScanVideoUseCase,
    analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    session: MainSessionViewModel,
    scanRequestId: MutableState<Long>,
    panoramaVideoInfo: MutableState<PanoramaVideoInfo?>,
    analysisStartMs: MutableState<Long>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    continuePendingAssistantAction: Ref.ObjectRef<(() -> Unit)?>,
    recentToastAtMs: MutableMap<String, Long>,
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    remoteCameraBrandRouter: RemoteCameraBrandRouter,
    sessionScope: kotlinx.coroutines.CoroutineScope,
    samplingPreview: SamplingPreviewController,
    samplingMode: MutableState<SamplingMode>,
    selectedUri: Uri,
    isUsbSource: Boolean,
    forceNew: Boolean = false,
) {
    // Within this function isUsbSource appears only in this log line; startAnalysis receives no
    // USB flag, so USB and library picks are analysed the same way.
    FileLog.d("Analysis", "picked video usb=$isUsbSource forceNew=$forceNew uri=$selectedUri")
    // This must run before startAnalysis, which reads analysisDepth.value for its cache key and
    // run depth. Clearing pendingFastPlusUpgrade here stops a FAST run of this video from chaining
    // into an upgrade that was queued for the previous one.
    resetAnalysisDepthForNewVideo(prefs, analysisDepth, latestCompletedAnalysisDepth, pendingFastPlusUpgrade)
    // startAnalysis uses selectedVideoMetadata to decide whether a download is needed. Clearing it
    // first keeps an old camera item from being paired with this pick.
    remoteCameraSession.clearSelectedRemoteVideo()
    // Any assistant flow in progress belonged to the previous video. Clearing the last action, the
    // pending state and the continuation together means that when this analysis finishes it finds
    // no pending action and calls no leftover continuation.
    lastInvokedAssistantAction.value = null
    assistantPendingState.value = null
    continuePendingAssistantAction.element = null
    // Eviction happens before startAnalysis, so its cache lookup misses and a new scan runs. Keys
    // are matched on the URI string alone, so the results of every depth and tuning for this video
    // are removed, including the FAST snapshot that a FAST_PLUS run could otherwise continue from.
    if (forceNew) {
        analysisResultCache.keys.removeAll { it.uri == selectedUri.toString() }
    }
    // Only targetUri is named, so the defaults apply: the player is reset to the new video,
    // progress starts at 0, and while premium is locked a panorama inspection runs first.
    startAnalysis(
        downloadCoordinator, isPremiumUnlocked, remoteCameraSession, scope, activity, scanUseCase,
        analysisResultCache, clips, nearMissClips, promotedNearMissIds, baseAnalyzedClips, timelineScanSegments,
        timelineNearMissSegments, timelineSelectedSegments, session, analysisDepth, scanRequestId, analysisStage,
        analysisJob, panoramaVideoInfo, selectedVideo, premiumUnlockPrompt, analysisErrorMessage, analysisSubstage,
        checkpointSnapshotTransitionActive, checkpointSnapshotTransitionTargetProgress,
        latestCompletedAnalysisDepth, activeAnalysisDepth, scanDiagnostics, analysisStartMs, analysisDurationMs,
        playMode, currentPositionMs, videoDurationMs, fullResumePositionMs, assistantLastResultMessage,
        assistantLastExportedClipCount, assistantLastExportedDurationMs, assistantLastExportedUris,
        mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase, continuePendingAssistantAction, recentToastAtMs,
        selectedTemplate, nearMissExpanded, activeClipId, timelineFocusClipId, exportProgress, exporting, scanning,
        scanProgress, analysisSourceVideo, remoteCameraBrandRouter, sessionScope, samplingPreview, samplingMode,
        assistantPendingState, pendingFastPlusUpgrade,
        targetUri = selectedUri,
    )
}
