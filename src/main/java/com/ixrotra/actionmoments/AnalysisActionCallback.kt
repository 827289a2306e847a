/*
 * Turns a single analysis button into a start/stop toggle for video analysis. Each call is
 * debounced against a shared timestamp, then either stops the scan that is running or starts a new
 * one on the selected video. The class holds only references to Compose state holders,
 * collections, use cases and scopes owned elsewhere, so everything it reads or writes is shared
 * with the caller and with any UI observing that state. The real work happens in the top-level
 * stopAnalysis and startAnalysis functions, which receive these same holders; this class only
 * chooses between them and computes the start arguments.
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
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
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
import com.ixrotra.actionmoments.util.FileLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Implements a no-argument function type, so an instance can be passed directly as a click handler
 * and called as callback(). Every constructor parameter is forwarded unchanged to stopAnalysis or
 * startAnalysis, except lastAnalysisUiActionAtMs, which only this class reads and writes.
 */
class AnalysisActionCallback(
    private val lastAnalysisUiActionAtMs: MutableLongState,
    private val scanning: MutableState<Boolean>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val scanRequestId: MutableState<Long>,
    private val analysisStage: MutableState<AnalysisStage>,
    private val analysisJob: MutableState<Job?>,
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
    private val selectedVideo: MutableState<Uri?>,
    private val remoteCameraSession: RemoteCameraSession,
    private val isPremiumUnlocked: Boolean,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val scanUseCase: ScanVideoUseCase,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val mainSession: MainSessionViewModel,
    private val analysisDepth: MutableState<AnalysisDepth>,
    private val panoramaVideoInfo: MutableState<PanoramaVideoInfo?>,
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
    private val samplingMode: MutableState<SamplingMode>,
) : () -> Unit {

    // Runs on each analysis action and does at most one of three things: drop the action as a
    // repeat, stop the scan in progress, or start a scan of the selected video.
    override fun invoke() {
        val nowForAction = System.currentTimeMillis()
        // Actions closer together than 350 ms are ignored. For example, if the last accepted
        // action was at 10,000 ms, a tap at 10,200 ms gives 200 < 350 and is dropped, while a tap
        // at 10,400 ms gives 400 and goes through.
        if (nowForAction - lastAnalysisUiActionAtMs.longValue < 350L) {
            FileLog.d("Analysis", "onAnalysisAction debounced")
            // The timestamp is left unchanged here, so a burst of rapid taps is always measured
            // from the last accepted action, not from the previous tap.
            return
        }
        // This is recorded before branching, so both a stop and a start reset the debounce window.
        // A quick second tap therefore cannot undo the action just taken.
        lastAnalysisUiActionAtMs.longValue = nowForAction

        // The scanning flag decides the toggle direction: while it is true, the action means stop.
        // Whether stopAnalysis clears the flag and the other stage, timing and segment state is
        // decided inside that function.
        if (scanning.value) {
            stopAnalysis(
                downloadCoordinator,
                scanRequestId,
                scanning,
                analysisStage,
                analysisJob,
                checkpointSnapshotTransitionActive,
                checkpointSnapshotTransitionTargetProgress,
                latestCompletedAnalysisDepth,
                activeAnalysisDepth,
                pendingFastPlusUpgrade,
                assistantPendingState,
                analysisErrorMessage,
                analysisSubstage,
                analysisStartMs,
                analysisDurationMs,
                timelineScanSegments,
            )
            // Returning here ensures a stop is never followed by an immediate restart within the
            // same action.
            return
        }

        // The selected video is read once into a local, so the null check and the value passed to
        // startAnalysis are the same snapshot even if the state changes later.
        val uri = selectedVideo.value
        // With no video selected, the action does nothing and nothing is logged. The debounce
        // timestamp has still been updated above.
        if (uri == null) {
            return
        }
        // Treats the metadata as verified only when the remote camera session currently holds
        // non-null metadata for the selected video.
        val hasVerifiedMeta = remoteCameraSession.selectedVideoMetadata != null
        // Both conditions must hold: metadata is present and the URI is not a remote media URI
        // according to isRemoteMediaUri. For example, a remote URI gives false even when metadata
        // exists.
        val isPickedWithVerifiedMeta = hasVerifiedMeta && !uri.isRemoteMediaUri()
        // Chooses 0.60 only when the check above passes and 0 in every other case. The value is
        // handed to startAnalysis as progressBaseFraction.
        val restartReuseRatio = if (isPickedWithVerifiedMeta) 0.60f else 0f
        // Starts analysis of the captured uri, passing the shared state in the order startAnalysis
        // declares its parameters. resetPlayerState is fixed to false on this path, and
        // progressBaseFraction carries the 0.60 or 0 ratio chosen above.
        startAnalysis(
            downloadCoordinator,
            isPremiumUnlocked,
            remoteCameraSession,
            scope,
            activity,
            scanUseCase,
            analysisResultCache,
            clips,
            nearMissClips,
            promotedNearMissIds,
            baseAnalyzedClips,
            timelineScanSegments,
            timelineNearMissSegments,
            timelineSelectedSegments,
            mainSession,
            analysisDepth,
            scanRequestId,
            analysisStage,
            analysisJob,
            panoramaVideoInfo,
            selectedVideo,
            premiumUnlockPrompt,
            analysisErrorMessage,
            analysisSubstage,
            checkpointSnapshotTransitionActive,
            checkpointSnapshotTransitionTargetProgress,
            latestCompletedAnalysisDepth,
            activeAnalysisDepth,
            scanDiagnostics,
            analysisStartMs,
            analysisDurationMs,
            playMode,
            currentPositionMs,
            videoDurationMs,
            fullResumePositionMs,
            assistantLastResultMessage,
            assistantLastExportedClipCount,
            assistantLastExportedDurationMs,
            assistantLastExportedUris,
            mergeCandidateClipsUseCase,
            mergeOverlappingClipsUseCase,
            continuePendingAssistantAction,
            recentToastAtMs,
            selectedTemplate,
            nearMissExpanded,
            activeClipId,
            timelineFocusClipId,
            exportProgress,
            exporting,
            scanning,
            scanProgress,
            analysisSourceVideo,
            remoteCameraBrandRouter,
            sessionScope,
            samplingPreview,
            samplingMode,
            assistantPendingState,
            pendingFastPlusUpgrade,
            uri,
            resetPlayerState = false,
            progressBaseFraction = restartReuseRatio,
        )
    }
}
