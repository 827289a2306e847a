/*
 * Reacts to a remote camera's request for analysis by winding down any analysis already in
 * progress and starting a fresh one aimed at the launch's target URI. The handler keeps no state
 * of its own. Every field is a holder shared with the caller, such as Compose state, snapshot
 * lists, the result cache and coroutine scopes, and it only forwards them to stopAnalysis,
 * resetAnalysisDepthForNewVideo and startAnalysis. Each call runs the same order: stop if busy,
 * reset the depth choice, evict cached results for the target, then start. It has the same
 * function type as RemoteAnalysisNoOpHandler, which dispose writes into the session's
 * onRequestRemoteAnalysis.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteCameraAnalysisLaunch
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
 * Takes its whole working set through the constructor, so an instance reads and writes the same
 * state holders as the code that built it. Changes it makes through them, like a new analysisJob
 * or removed cache entries, are seen by everyone holding those objects. isPremiumUnlocked is the
 * one plain Boolean among the parameters and is copied at construction, so an existing instance
 * does not see a later unlock.
 */
internal class RemoteAnalysisRequestHandler(
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val analysisJob: MutableState<Job?>,
    private val scanning: MutableState<Boolean>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val scanRequestId: MutableState<Long>,
    private val analysisStage: MutableState<AnalysisStage>,
    private val checkpointSnapshotTransitionActive: MutableState<Boolean>,
    private val checkpointSnapshotTransitionTargetProgress: MutableState<Float>,
    private val latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    private val activeAnalysisDepth: MutableState<AnalysisDepth?>,
    private val pendingFastPlusUpgrade: MutableState<Boolean>,
    private val assistantPendingState: MutableState<AssistantPendingState?>,
    private val analysisErrorMessage: MutableState<String?>,
    private val analysisSubstage: MutableState<AnalysisSubstage?>,
    private val analysisStartMs: MutableState<Long>,
    private val analysisDurationMs: MutableState<Long>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val prefs: SharedPreferences,
    private val analysisDepth: MutableState<AnalysisDepth>,
    private val isPremiumUnlocked: Boolean,
    private val remoteCameraSession: RemoteCameraSession,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val scanUseCase: ScanVideoUseCase,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val session: MainSessionViewModel,
    private val panoramaVideoInfo: MutableState<PanoramaVideoInfo?>,
    private val selectedVideo: MutableState<Uri?>,
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
    private val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val playMode: MutableState<PlayMode>,
    private val currentPositionMs: MutableLongState,
    private val videoDurationMs: MutableLongState,
    private val fullResumePositionMs: MutableState<Long>,
    private val assistantLastResultMessage: MutableState<String?>,
    private val assistantLastExportedClipCount: MutableIntState,
    private val assistantLastExportedDurationMs: MutableLongState,
    private val assistantLastExportedUris: MutableState<List<Uri>>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val continuePendingAssistantAction: Ref.ObjectRef<(() -> Unit)?>,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    private val nearMissExpanded: MutableState<Boolean>,
    private val activeClipId: MutableState<String?>,
    private val timelineFocusClipId: MutableState<String?>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    private val exporting: MutableState<Boolean>,
    private val scanProgress: MutableState<Float?>,
    private val analysisSourceVideo: MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val sessionScope: CoroutineScope,
    private val samplingPreview: SamplingPreviewController,
    private val samplingMode: MutableState<SamplingMode>
) : (RemoteCameraAnalysisLaunch, CameraVideoItem?) -> Unit {
    // Each call makes at most one stopAnalysis call and exactly one startAnalysis call. Because
    // the target's cache entries are dropped first, repeated launches for the same URI never pick
    // up an earlier cached result.
    override fun invoke(
        launch: RemoteCameraAnalysisLaunch,
        item: CameraVideoItem?
    ) {
        // Treats either a recorded job or a true scanning flag as a run in progress. For example,
        // a scan that set scanning but whose job is already null still gets stopped. When both are
        // idle the stop is skipped and the state it would touch is left as is.
        if (analysisJob.value != null || scanning.value) {
            // Stopping must come before starting because startAnalysis is handed the same
            // analysisJob, scanRequestId, analysisStage and timelineScanSegments holders. Starting
            // first would let the old run and the new one share them.
            stopAnalysis(
                downloadCoordinator = downloadCoordinator,
                scanRequestId = scanRequestId,
                scanning = scanning,
                analysisStage = analysisStage,
                analysisJob = analysisJob,
                checkpointSnapshotTransitionActive = checkpointSnapshotTransitionActive,
                checkpointSnapshotTransitionTargetProgress = checkpointSnapshotTransitionTargetProgress,
                latestCompletedAnalysisDepth = latestCompletedAnalysisDepth,
                activeAnalysisDepth = activeAnalysisDepth,
                pendingFastPlusUpgrade = pendingFastPlusUpgrade,
                assistantPendingState = assistantPendingState,
                analysisErrorMessage = analysisErrorMessage,
                analysisSubstage = analysisSubstage,
                analysisStartMs = analysisStartMs,
                analysisDurationMs = analysisDurationMs,
                timelineScanSegments = timelineScanSegments
            )
        }
        // Runs on every launch, busy or not, and before startAnalysis. That way the new run
        // receives analysisDepth, latestCompletedAnalysisDepth and pendingFastPlusUpgrade after
        // they have been reset for the incoming video, with prefs passed along for that reset.
        resetAnalysisDepthForNewVideo(prefs, analysisDepth, latestCompletedAnalysisDepth, pendingFastPlusUpgrade)
        // Drop cached results for the target video so it is analyzed afresh
        val keysToRemove = analysisResultCache.keys.filter { it.uri == launch.targetUri.toString() }.toList()
        // Matching compares each key's uri with the target's string form, so every cached entry
        // for that video is removed, whatever its other key fields hold. For example, two entries
        // sharing the target's uri but differing elsewhere both go, while entries for other videos
        // stay. Keys are gathered into a list first because removing from a standard mutable map
        // while iterating its live key set would throw ConcurrentModificationException. An empty
        // match leaves the cache untouched.
        for (key in keysToRemove) {
            // Removal goes through the shared map, so the caller's cache loses these entries too,
            // and startAnalysis, which receives the same map, cannot find them.
            analysisResultCache.remove(key)
        }
        // targetUri makes the remote target the analyzed video regardless of what selectedVideo
        // holds; the camera's selected item makes the run download it first. The item argument
        // is not passed on, so only launch.targetUri decides what gets analyzed.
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
            targetUri = launch.targetUri
        )
    }
}
