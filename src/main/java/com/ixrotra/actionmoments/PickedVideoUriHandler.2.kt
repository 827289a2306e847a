/*
 * Handles one video the user has picked. It first checks the video for panorama content on an IO
 * thread. A panorama video only sets the premium unlock prompt. Any other video is passed to
 * MainActivity.startAnalysis. Apart from that one branch the class has no logic of its own. Its
 * many constructor parameters are the shared Compose states, snapshot lists, use cases and scopes
 * that startAnalysis works with, and they are passed through unchanged. Each instance is bound to
 * a single uri, and invoke must be called from a coroutine because it suspends during the
 * inspection.
 */
package com.ixrotra.actionmoments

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

import kotlin.Pair
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** 检查所选视频：全景视频弹出高级版解锁提示，否则开始分析。 */
internal class PickedVideoUriHandler(
    private val uri: Uri,
    private val activity: MainActivity,
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val isPremiumUnlocked: Boolean,
    private val remoteCameraSession: RemoteCameraSession,
    private val scope: CoroutineScope,
    private val scanUseCase: ScanVideoUseCase,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val session: MainSessionViewModel,
    private val analysisDepth: MutableState<AnalysisDepth>,
    private val scanRequestId: MutableState<Long>,
    private val analysisStage: MutableState<AnalysisStage>,
    private val analysisJob: MutableState<Job?>,
    private val panoramaVideoInfo: MutableState<PanoramaVideoInfo>,
    private val selectedVideo: MutableState<Uri?>,
    private val analysisErrorMessage: MutableState<String?>,
    private val analysisSubstage: MutableState<AnalysisSubstage?>,
    private val checkpointSnapshotTransitionActive: MutableState<Boolean>,
    private val checkpointSnapshotTransitionTargetProgress: MutableState<Float?>,
    private val latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    private val activeAnalysisDepth: MutableState<AnalysisDepth?>,
    private val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisStartMs: MutableState<Long>,
    private val analysisDurationMs: MutableState<Long>,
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
    private val scanning: MutableState<Boolean>,
    private val scanProgress: MutableState<Float>,
    private val analysisSourceVideo: MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val sessionScope: CoroutineScope,
    private val samplingPreview: SamplingPreviewController,
    private val samplingMode: MutableState<SamplingMode>,
    private val assistantPendingState: MutableState<AssistantPendingState?>,
    private val pendingFastPlusUpgrade: MutableState<Boolean>,
) {
    // As a suspending operator it is called as handler() inside a coroutine. It returns right
    // after the prompt is set, or once startAnalysis returns. Whether analysis is still running at
    // that point depends on startAnalysis, which receives both scope and sessionScope along with
    // the analysisJob state.
    suspend operator fun invoke() {
        // withContext moves the inspection to Dispatchers.IO, so any blocking reads it does stay
        // off the caller's thread. This matters when the caller is a UI scope on the main thread.
        // The method suspends until the inspection finishes and then resumes on its original
        // dispatcher with the result.
        val inspectedPanoramaInfo = withContext(Dispatchers.IO) {
            // This method reads only isPanorama from the result. It does not write the result into
            // panoramaVideoInfo; that state is handed to startAnalysis as it stands.
            activity.inspectedPanoramaInfo(uri)
        }
        // A panorama video ends the flow before any analysis state is touched. Clips, timeline
        // segments, selectedVideo, scanning and the other states are left exactly as they were.
        // Within this method, premiumUnlockPrompt is the only state changed on this path.
        if (inspectedPanoramaInfo.isPanorama) {
            // A non-null reason in this shared state is how the prompt is raised. Writing PANORAMA
            // replaces any reason that was stored before.
            premiumUnlockPrompt.value = PremiumUnlockPromptReason.PANORAMA
            // Returning early means startAnalysis is never called for this uri. No scan request,
            // analysis job or cache lookup starts from this path.
            return
        }
        // Each constructor field is forwarded to the startAnalysis parameter with the same name.
        // The call also sets context to the activity itself and picked to this handler's uri, and
        // it fixes autoStartRequested and remoteCameraSubmissionArmed to true. So every
        // non-panorama pick starts with both flags on. The cache, the clip lists and the timeline
        // lists are passed as live mutable objects, so any changes startAnalysis makes to them are
        // seen by everyone else holding the same instances. To add a new state to startAnalysis,
        // add it to this constructor and to this call at the same time.
        activity.startAnalysis(
            downloadCoordinator = downloadCoordinator,
            isPremiumUnlocked = isPremiumUnlocked,
            remoteCameraSession = remoteCameraSession,
            scope = scope,
            context = activity,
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
            picked = uri,
            autoStartRequested = true,
            remoteCameraSubmissionArmed = true,
        )
    }
}
