/*
 * Applies a launch request to the analysis screen's state and then starts an analysis for the
 * video it names. A token built from the request's fields stops the same request from being
 * handled twice. The requested depth, sampling mode and template are written to Compose state and
 * to SharedPreferences. The activity then resolves the video URI, and the resolved URI and every
 * state holder are passed unchanged to startAnalysis. Ordering matters: the preference and state
 * updates run before startAnalysis, so the analysis sees the requested settings.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast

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
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Takes a nullable request and dozens of state holders, services and scopes. Almost all of them
 * are forwarded untouched to startAnalysis. The function itself only reads or writes the request
 * fields, the launch token, the depth, sampling mode and template state, the remote selection and
 * prefs.
 */
internal fun appScreenAnalysisLaunch(
    launchRequest: MainActivity.LaunchAnalysisRequest?,
    activity: MainActivity,
    remoteCameraSession: RemoteCameraSession,
    lastHandledLaunchToken: MutableState<String>,
    prefs: SharedPreferences,
    analysisDepth: MutableState<AnalysisDepth>,
    latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    pendingFastPlusUpgrade: MutableState<Boolean>,
    samplingMode: MutableState<SamplingMode>,
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    downloadCoordinator: RemoteDownloadCoordinator,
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
    selectedVideo: MutableState<Uri?>,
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
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>,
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
    assistantPendingState: MutableState<AssistantPendingState?>
) {
    // A null request means nothing is pending, so the function returns without touching any state.
    launchRequest ?: return
    // The token identifies a launch request so the same request is handled only once.
    val token = arrayOf(
        launchRequest.videoUri?.toString().orEmpty(),
        launchRequest.videoName.orEmpty(),
        launchRequest.autoStart.toString(),
        launchRequest.analysisDepth?.name.orEmpty(),
        launchRequest.samplingMode?.name.orEmpty(),
        launchRequest.template?.name.orEmpty()
    ).joinToString("|")
    // Two requests with equal fields produce equal tokens, so a second, separate launch with
    // identical values is also ignored until some other token has been recorded.
    if (token == lastHandledLaunchToken.value) {
        return
    }
    // The token is recorded before URI resolution, so a request is marked handled even if no video
    // is found. A later call with the same request then does nothing, including the toast.
    lastHandledLaunchToken.value = token
    // An explicit depth is set in state and persisted under "analysis_depth" with apply(), which
    // does not wait for the disk write. Without one, resetAnalysisDepthForNewVideo decides the
    // depth from the last completed depth and the pending Fast+ upgrade flag.
    launchRequest.analysisDepth?.let {
        analysisDepth.value = it
        prefs.edit().putString("analysis_depth", it.name).apply()
    } ?: resetAnalysisDepthForNewVideo(
        prefs = prefs,
        analysisDepth = analysisDepth,
            latestCompletedAnalysisDepth = latestCompletedAnalysisDepth,
            pendingFastPlusUpgrade = pendingFastPlusUpgrade
        )
    // Any requested sampling mode switches to golden recursive sampling.
    launchRequest.samplingMode?.let {
        // The request's mode value is never read; only its presence matters. The name persisted
        // under "sampling_mode" is read back from state, so it is always GOLDEN_RECURSIVE's name.
        samplingMode.value = SamplingMode.GOLDEN_RECURSIVE
        prefs.edit().putString("sampling_mode", samplingMode.value.name).apply()
    }
    // The template is both applied and persisted under "selected_template", so it stays selected
    // beyond this launch.
    launchRequest.template?.let {
        selectedTemplate.value = it
        prefs.edit().putString("selected_template", it.name).apply()
    }
    // URI resolution is left to the activity. A null result means the request named no usable
    // video, and the flow drops to the autoStart branch.
    val launchUri = activity.resolveLaunchVideoUri(launchRequest)
    if (launchUri != null) {
        // Only a non-remote URI clears the remote camera session's selected video. A remote URI
        // keeps the current remote selection in place for the analysis.
        if (!launchUri.isRemoteMediaUri()) {
            remoteCameraSession.clearSelectedRemoteVideo()
        }
        // The analysis runs whenever a URI resolves, whatever autoStart says. It reads
        // analysisDepth, samplingMode and selectedTemplate after the updates above, and targetUri
        // is the resolved launchUri rather than the raw request URI.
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
            targetUri = launchUri
        )
    } else if (launchRequest.autoStart) {
        // This is reached only when no URI resolved. Without autoStart the request is dropped
        // silently, because its token was already stored.
        Toast.makeText(
            activity,
            if (launchRequest.videoName != null) {
                // When the request carried a video name, this fixed message is shown instead of
                // the not-found message, even if a URI was also supplied.
                activity.getString(R.string.toast_autostart_only_video_uri)
            } else {
                // The not-found message is formatted with the requested URI. When the URI is null
                // as well, an empty argument is passed.
                activity.getString(R.string.toast_launch_video_not_found, launchRequest.videoUri ?: "")
            },
            Toast.LENGTH_SHORT
        ).show()
    }
}
