/*
 * Connects a remote camera session's analysis-request callback to a handler built from the
 * screen's Compose state, and undoes that connection when the effect leaves composition.
 * AppScreenDisposableEffect has the shape of a DisposableEffect body. When invoked, it builds a
 * RemoteAnalysisRequestHandler from every state holder, list, use case and scope it was given. It
 * stores that handler on the session and returns RemoteCameraSessionDisposable, whose dispose()
 * puts RemoteAnalysisNoOpHandler back. The handler therefore stays installed only from the
 * effect's start until its disposal. It receives references to the same MutableState,
 * MutableLongState and SnapshotStateList objects the screen holds, not copies of their current
 * values, so it works on live state.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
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
 * Holds only the session, because disposal needs nothing more than the object whose callback it
 * resets. It keeps no reference to the handler or to any screen state, so once disposed it pins
 * none of them.
 */
private class RemoteCameraSessionDisposable(
    private val session: RemoteCameraSession,
) : DisposableEffectResult {
    /**
     * Swapping in the no-op handler means a remote analysis request that arrives after disposal
     * has no handler to reach stale state or a finished activity.
     */
    override fun dispose() {
        session.onRequestRemoteAnalysis = RemoteAnalysisNoOpHandler
    }
}

/**
 * Each constructor parameter is forwarded to the handler under the same name, with two exceptions.
 * sessionViewModel is passed as session. remoteCameraSession is both the target of the assignment
 * and an argument to the handler. isPremiumUnlocked is a plain Boolean, not a state holder, so the
 * handler gets the value this object was built with. A later change to the unlock status reaches a
 * handler only through a newly built instance.
 */
internal class AppScreenDisposableEffect(
    private val remoteCameraSession: RemoteCameraSession,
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
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val scanUseCase: ScanVideoUseCase,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val sessionViewModel: MainSessionViewModel,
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
    private val samplingMode: MutableState<SamplingMode>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    // Runs when the effect enters composition, and again after each restart. Compose disposes the
    // previous result before re-running a DisposableEffect, so on a restart the old handler is
    // first replaced by the no-op one and then overwritten here by a fresh handler. At any moment
    // at most one live handler from this effect sits on the session.
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // A new handler is built on every invocation rather than reused, so it always receives the
        // state objects this instance holds. The session is also passed into the handler, which
        // gives the handler a reference back to the same session whose callback it occupies.
        remoteCameraSession.onRequestRemoteAnalysis =
            RemoteAnalysisRequestHandler(
                analysisResultCache = analysisResultCache,
                analysisJob = analysisJob,
                scanning = scanning,
                downloadCoordinator = downloadCoordinator,
                scanRequestId = scanRequestId,
                analysisStage = analysisStage,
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
                timelineScanSegments = timelineScanSegments,
                prefs = prefs,
                analysisDepth = analysisDepth,
                isPremiumUnlocked = isPremiumUnlocked,
                remoteCameraSession = remoteCameraSession,
                scope = scope,
                activity = activity,
                scanUseCase = scanUseCase,
                clips = clips,
                nearMissClips = nearMissClips,
                promotedNearMissIds = promotedNearMissIds,
                baseAnalyzedClips = baseAnalyzedClips,
                timelineNearMissSegments = timelineNearMissSegments,
                timelineSelectedSegments = timelineSelectedSegments,
                session = sessionViewModel,
                panoramaVideoInfo = panoramaVideoInfo,
                selectedVideo = selectedVideo,
                premiumUnlockPrompt = premiumUnlockPrompt,
                scanDiagnostics = scanDiagnostics,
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
                scanProgress = scanProgress,
                analysisSourceVideo = analysisSourceVideo,
                remoteCameraBrandRouter = remoteCameraBrandRouter,
                sessionScope = sessionScope,
                samplingPreview = samplingPreview,
                samplingMode = samplingMode,
            )
        // The disposable is bound to this remoteCameraSession only. If a later composition builds
        // this class with a different session, disposing this result resets the old session and
        // leaves the new one untouched.
        return RemoteCameraSessionDisposable(remoteCameraSession)
    }
}
