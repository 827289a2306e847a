/*
 * Decides whether an assistant request runs now or after an analysis. It leaves early when no
 * video is selected or an export is running. For a template export it then selects, saves and, if
 * possible, applies the template. It then builds one continuation that holds the export and
 * template state, stores the pending state, and either runs the continuation at once or parks it
 * in continuePendingAssistantAction while an analysis runs. The parked slot holds one
 * continuation, so a newer request replaces an older one.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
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
import com.ixrotra.actionmoments.processing.pendingAssistantTemplateExport
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.AssistantLidAction
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Runs an assistant action on the selected video: [pendingState] says what is to follow (by
 * default exporting the clips ranked under [template]; the photo group and trailer pass their
 * own). A template export first makes [template] the selected one. When the video's analysis has
 * completed, the action follows at once; otherwise it waits as the pending continuation, and the
 * analysis is started unless one is running, which continues it when it completes.
 */
internal fun appScreenRunAssistantTemplate(
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    selectedVideo: MutableState<Uri?>,
    latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    lastInvokedAssistantAction: MutableState<AssistantLidAction?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedUris: MutableState<List<Uri>>,
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    activity: MainActivity,
    analysisDepth: MutableState<AnalysisDepth>,
    pendingFastPlusUpgrade: MutableState<Boolean>,
    remoteCameraSession: RemoteCameraSession,
    downloadCoordinator: RemoteDownloadCoordinator,
    isPremiumUnlocked: Boolean,
    scanUseCase: ScanVideoUseCase,
    analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    mainSession: MainSessionViewModel,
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
    fullResumePositionMs: MutableState<Long>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    continuePendingAssistantAction: Ref.ObjectRef<(() -> Unit)?>,
    recentToastAtMs: MutableMap<String, Long>,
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
    exportUseCase: ExportSelectionUseCase,
    isBasicDenoiseEnabled: MutableState<Boolean>,
    player: ExoPlayer,
    template: PreferenceTemplateEngine.Template,
    pendingState: AssistantPendingState = pendingAssistantTemplateExport(template)
) {
    // With no selected video there is nothing to analyse or export, so the call does nothing and
    // the pending state stays as it was.
    val video = selectedVideo.value ?: return
    // A request made while an export runs is dropped, not queued: no pending state or continuation
    // is stored.
    if (exporting.value) return
    // Counts as analysed only when no scan is running, some analysis depth has completed and the
    // base list has clips. For example, a completed analysis that found no clips gives false, so
    // the request waits and a new analysis is started below; a scan in progress also gives false
    // even if an earlier one completed.
    val analysed = !scanning.value && latestCompletedAnalysisDepth.value != null && baseAnalyzedClips.isNotEmpty()
    // Only a pending state that has no action of its own but has an auto-export template is
    // treated as a template export; other pending states skip this block.
    if (pendingState.pendingAction == null && pendingState.pendingAutoExportTemplate != null) {
        // The template is selected and written to preferences before any analysis, so it is
        // already in place if the action has to wait for one.
        selectedTemplate.value = template
        persistSelectedTemplate(prefs, template)
        if (analysed) {
            // With a finished analysis the current clips are re-ranked under the template at once,
            // so the continuation sees them ranked that way; without one there are no base clips
            // to re-rank yet.
            applyTemplateToCurrentBase(
                baseAnalyzedClips, clips, scanUseCase, timelineNearMissSegments, timelineSelectedSegments, nearMissClips,
                promotedNearMissIds, mergeOverlappingClipsUseCase, activeClipId, videoDurationMs, scanDiagnostics,
                timelineFocusClipId, playMode, currentPositionMs, nearMissExpanded, template
            )
        }
    }
    // Built on every path that gets this far; building it does not run it.
    val continuation = AssistantContinuationAction(
        assistantPendingState, clips, activity, scope, selectedVideo, videoDurationMs, downloadCoordinator,
        assistantLastResultMessage, assistantLastExportedClipCount, assistantLastExportedDurationMs,
        assistantLastExportedUris, baseAnalyzedClips, selectedTemplate, prefs, scanUseCase, timelineNearMissSegments,
        timelineSelectedSegments, nearMissClips, promotedNearMissIds, mergeOverlappingClipsUseCase, activeClipId,
        scanDiagnostics, timelineFocusClipId, playMode, currentPositionMs, nearMissExpanded, exportUseCase,
        isBasicDenoiseEnabled, player, exporting, exportProgress
    )
    // Stored before the continuation can run, whether it runs now or after an analysis.
    assistantPendingState.value = pendingState
    if (analysed) {
        // Clears any continuation left by an earlier request, so that older request is not run
        // later by an analysis completion.
        continuePendingAssistantAction.element = null
        // Runs the action now, on the caller's thread.
        continuation()
        return
    }
    // Replaces whatever continuation was waiting; only the newest request is kept.
    continuePendingAssistantAction.element = continuation
    // A scan already running is left to finish with the stored continuation, so no second analysis
    // is started.
    if (scanning.value) return
    // Analyses the video read at the top and passes the continuation slot along, so the analysis
    // can run the stored action.
    startAnalysis(
        downloadCoordinator, isPremiumUnlocked, remoteCameraSession, scope, activity, scanUseCase, analysisResultCache,
        clips, nearMissClips, promotedNearMissIds, baseAnalyzedClips, timelineScanSegments, timelineNearMissSegments,
        timelineSelectedSegments, mainSession, analysisDepth, scanRequestId, analysisStage, analysisJob,
        panoramaVideoInfo, selectedVideo, premiumUnlockPrompt, analysisErrorMessage, analysisSubstage,
        checkpointSnapshotTransitionActive, checkpointSnapshotTransitionTargetProgress, latestCompletedAnalysisDepth,
        activeAnalysisDepth, scanDiagnostics, analysisStartMs, analysisDurationMs, playMode, currentPositionMs,
        videoDurationMs, fullResumePositionMs, assistantLastResultMessage, assistantLastExportedClipCount,
        assistantLastExportedDurationMs, assistantLastExportedUris, mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase, continuePendingAssistantAction, recentToastAtMs, selectedTemplate,
        nearMissExpanded, activeClipId, timelineFocusClipId, exportProgress, exporting, scanning, scanProgress,
        analysisSourceVideo, remoteCameraBrandRouter, sessionScope, samplingPreview, samplingMode,
        assistantPendingState, pendingFastPlusUpgrade, video
    )
}
