/*
 * Handles a video picked from the phone. It closes the phone picker dialog, then hands the chosen
 * Uri and every collaborator and state holder it was built with to the top-level
 * handlePickedVideoUri. The class has no logic of its own; its constructor only carries the
 * screen's shared state into the callback. The fields are MutableState holders,
 * SnapshotStateLists, mutable maps and a Ref.ObjectRef. So handlePickedVideoUri reads their values
 * as they are at call time, and its writes land in the same objects the UI observes.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.Pair
import kotlin.jvm.internal.Ref

// 选中手机视频后统一走 MainActivity.handlePickedVideoUri，带 isUsbSource=false（入口 MainActivity）。
internal class PickedPhoneVideoHandler(
    private val showPhoneVideoDialog: MutableState<Boolean>,
    private val activity: MainActivity,
    private val remoteCameraSession: RemoteCameraSession,
    private val isPremiumUnlocked: Boolean,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val analysisDepth: MutableState<AnalysisDepth>,
    private val latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
    private val pendingFastPlusUpgrade: MutableState<Boolean>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val analysisJob: MutableState<Job?>,
    private val assistantPendingState: MutableState<AssistantPendingState?>,
    private val assistantLastResultMessage: MutableState<String?>,
    private val assistantLastExportedClipCount: MutableIntState,
    private val assistantLastExportedDurationMs: MutableLongState,
    private val assistantLastExportedUris: MutableState<List<Uri>>,
    private val lastInvokedAssistantAction: MutableState<AssistantLidAction?>,
    private val checkpointSnapshotTransitionActive: MutableState<Boolean>,
    private val checkpointSnapshotTransitionTargetProgress: MutableState<Float>,
    private val activeAnalysisDepth: MutableState<AnalysisDepth?>,
    private val analysisSourceVideo: MutableState<Uri?>,
    private val analysisErrorMessage: MutableState<String?>,
    private val analysisDurationMs: MutableState<Long>,
    private val playMode: MutableState<PlayMode>,
    private val currentPositionMs: MutableLongState,
    private val videoDurationMs: MutableLongState,
    private val fullResumePositionMs: MutableState<Long>,
    private val selectedVideo: MutableState<Uri?>,
    private val nearMissExpanded: MutableState<Boolean>,
    private val activeClipId: MutableState<String?>,
    private val timelineFocusClipId: MutableState<String?>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    private val exporting: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val scanProgress: MutableState<Float?>,
    private val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisStage: MutableState<AnalysisStage>,
    private val analysisSubstage: MutableState<AnalysisSubstage?>,
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
    private val scanUseCase: ScanVideoUseCase,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val session: com.ixrotra.actionmoments.MainSessionViewModel,
    private val scanRequestId: MutableState<Long>,
    private val panoramaVideoInfo: MutableState<PanoramaVideoInfo?>,
    private val analysisStartMs: MutableState<Long>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val continuePendingAssistantAction: Ref.ObjectRef<(() -> Unit)?>,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val sessionScope: CoroutineScope,
    private val samplingPreview: SamplingPreviewController,
    private val samplingMode: MutableState<SamplingMode>,
) : (Uri) -> Unit {
    // targetUri is the only per-call input; the handler adds nothing except the constant
    // isUsbSource flag. isPremiumUnlocked is a plain Boolean copied at construction, so a later
    // unlock is only seen by a newly built handler. analysisResultCache and recentToastAtMs are
    // shared mutable maps passed by reference. Entries the callee adds stay there for later picks
    // that use the same maps. scope and sessionScope are separate CoroutineScopes forwarded side
    // by side.
    override fun invoke(targetUri: Uri) {
        // The dialog flag is cleared before the hand-off, so the picker stays closed even if
        // handlePickedVideoUri throws or returns early.
        showPhoneVideoDialog.value = false
        // Every argument is passed by name. Many parameters share a type, such as several
        // MutableState<Boolean>, MutableLongState and SnapshotStateList<Pair<Float, Float>>
        // values, so positional passing could swap two holders with no compile error. A parameter
        // added to handlePickedVideoUri without a default must also be added to this constructor
        // and this call. continuePendingAssistantAction is passed as the Ref itself, so a lambda
        // the callee stores in its element field is seen by every other holder of that Ref.
        handlePickedVideoUri(
            activity = activity,
            remoteCameraSession = remoteCameraSession,
            isPremiumUnlocked = isPremiumUnlocked,
            scope = scope,
            prefs = prefs,
            analysisDepth = analysisDepth,
            latestCompletedAnalysisDepth = latestCompletedAnalysisDepth,
            pendingFastPlusUpgrade = pendingFastPlusUpgrade,
            downloadCoordinator = downloadCoordinator,
            clips = clips,
            nearMissClips = nearMissClips,
            promotedNearMissIds = promotedNearMissIds,
            baseAnalyzedClips = baseAnalyzedClips,
            timelineScanSegments = timelineScanSegments,
            timelineNearMissSegments = timelineNearMissSegments,
            timelineSelectedSegments = timelineSelectedSegments,
            analysisJob = analysisJob,
            assistantPendingState = assistantPendingState,
            assistantLastResultMessage = assistantLastResultMessage,
            assistantLastExportedClipCount = assistantLastExportedClipCount,
            assistantLastExportedDurationMs = assistantLastExportedDurationMs,
            assistantLastExportedUris = assistantLastExportedUris,
            lastInvokedAssistantAction = lastInvokedAssistantAction,
            checkpointSnapshotTransitionActive = checkpointSnapshotTransitionActive,
            checkpointSnapshotTransitionTargetProgress = checkpointSnapshotTransitionTargetProgress,
            activeAnalysisDepth = activeAnalysisDepth,
            analysisSourceVideo = analysisSourceVideo,
            analysisErrorMessage = analysisErrorMessage,
            analysisDurationMs = analysisDurationMs,
            playMode = playMode,
            currentPositionMs = currentPositionMs,
            videoDurationMs = videoDurationMs,
            fullResumePositionMs = fullResumePositionMs,
            selectedVideo = selectedVideo,
            nearMissExpanded = nearMissExpanded,
            activeClipId = activeClipId,
            timelineFocusClipId = timelineFocusClipId,
            exportProgress = exportProgress,
            exporting = exporting,
            scanning = scanning,
            scanProgress = scanProgress,
            scanDiagnostics = scanDiagnostics,
            analysisStage = analysisStage,
            analysisSubstage = analysisSubstage,
            premiumUnlockPrompt = premiumUnlockPrompt,
            scanUseCase = scanUseCase,
            analysisResultCache = analysisResultCache,
            session = session,
            scanRequestId = scanRequestId,
            panoramaVideoInfo = panoramaVideoInfo,
            analysisStartMs = analysisStartMs,
            mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
            mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
            continuePendingAssistantAction = continuePendingAssistantAction,
            recentToastAtMs = recentToastAtMs,
            selectedTemplate = selectedTemplate,
            remoteCameraBrandRouter = remoteCameraBrandRouter,
            sessionScope = sessionScope,
            samplingPreview = samplingPreview,
            samplingMode = samplingMode,
            selectedUri = targetUri,
            isUsbSource = false,
        )
    }
}
