/*
 * Acts as a suspend (CoroutineScope) -> Unit that checks off the main thread whether the target
 * video is a panorama, and hands over to startAnalysis only when it is not. The constructor
 * captures the target URI, the reset flag, the base progress fraction and every state holder, use
 * case and scope that startAnalysis takes. The class itself writes none of them except the premium
 * unlock prompt. Control runs from invoke to inspectThenStart, then to inspectedPanoramaInfo on
 * Dispatchers.IO, and then either to the prompt or to startAnalysis. The state holders are held by
 * reference, so whatever startAnalysis changes in them is the same state the caller created.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Inspects the video off the main thread; panorama videos show the premium unlock prompt, others start analysis. */
internal class InspectThenStartAnalysis(
    private val targetUri: Uri,
    private val resetPlayerState: Boolean,
    private val progressBaseFraction: Float,
    private val activity: MainActivity,
    private val premiumUnlockPromptState: MutableState<PremiumUnlockPromptReason?>,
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
    private val analysisDepthState: MutableState<AnalysisDepth>,
    private val scanRequestIdState: MutableState<Long>,
    private val analysisStageState: MutableState<AnalysisStage>,
    private val analysisJobState: MutableState<kotlinx.coroutines.Job?>,
    private val panoramaVideoInfoState: MutableState<PanoramaVideoInfo?>,
    private val selectedVideoState: MutableState<Uri?>,
    private val analysisErrorMessageState: MutableState<String?>,
    private val analysisSubstageState: MutableState<AnalysisSubstage?>,
    private val checkpointSnapshotTransitionActiveState: MutableState<Boolean>,
    private val checkpointSnapshotTransitionTargetProgressState: MutableState<Float>,
    private val latestCompletedAnalysisDepthState: MutableState<AnalysisDepth?>,
    private val activeAnalysisDepthState: MutableState<AnalysisDepth?>,
    private val scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisStartMsState: MutableState<Long>,
    private val analysisDurationMsState: MutableState<Long>,
    private val playModeState: MutableState<PlayMode>,
    private val currentPositionMsState: MutableLongState,
    private val videoDurationMsState: MutableLongState,
    private val fullResumePositionMsState: MutableState<Long>,
    private val assistantLastResultMessageState: MutableState<String?>,
    private val assistantLastExportedClipCountState: MutableIntState,
    private val assistantLastExportedDurationMsState: MutableLongState,
    private val assistantLastExportedUrisState: MutableState<List<Uri>>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val continuePendingAssistantActionRef: Ref.ObjectRef<(() -> Unit)?>,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val selectedTemplateState: MutableState<PreferenceTemplateEngine.Template>,
    private val nearMissExpandedState: MutableState<Boolean>,
    private val activeClipIdState: MutableState<String?>,
    private val timelineFocusClipIdState: MutableState<String?>,
    private val exportProgressState: MutableState<ExportSelectionUseCase.Progress?>,
    private val exportingState: MutableState<Boolean>,
    private val scanningState: MutableState<Boolean>,
    private val scanProgressState: MutableState<Float?>,
    private val analysisSourceVideoState: MutableState<Uri?>,
    private val remoteCameraBrandRouter: com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter,
    private val sessionScope: CoroutineScope,
    private val samplingPreview: SamplingPreviewController,
    private val samplingModeState: MutableState<SamplingMode>,
    private val assistantPendingStateState: MutableState<AssistantPendingState?>,
    private val pendingFastPlusUpgradeState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    // Runs the panorama check before analysis begins, so a panorama video never reaches
    // startAnalysis. On the panorama path the only state written is the premium unlock
    // prompt. Selection, scan and progress state are left exactly as they were.
    private suspend fun inspectThenStart(coroutineScope: CoroutineScope) {
        // withContext suspends this coroutine until the inspection returns on an IO worker, then
        // resumes in the caller's context. The branch below and the call to startAnalysis
        // therefore run back on the original dispatcher rather than on IO. If the inspection
        // throws, the exception propagates out of invoke, and neither the prompt nor startAnalysis
        // runs.
        val panoramaVideoInfo = withContext(Dispatchers.IO) {
            // Only targetUri goes into the inspection. The reset flag and base progress fraction
            // play no part until they are forwarded to startAnalysis.
            activity.inspectedPanoramaInfo(targetUri)
        }
        // Only the isPanorama flag decides the branch. No other field of the result is used on
        // either path, it is not passed to startAnalysis, and panoramaVideoInfoState is not set
        // here.
        if (panoramaVideoInfo.isPanorama) {
            // The code raises this prompt whatever isPremiumUnlocked holds, so even with that
            // value true a panorama video stops here instead of being analysed.
            premiumUnlockPromptState.value = PremiumUnlockPromptReason.PANORAMA
            // No analysis job is started and nothing is forwarded. Invoking again for the same
            // panorama URI runs the inspection again and sets the same prompt value again.
            return
        }
        // Passed as true because this lambda has already inspected the video. Without it,
        // startAnalysis would run the same panorama inspection a second time.
        val alreadyInspected = true
        // All state holders are forwarded unchanged, in the order startAnalysis expects.
        // The last three values are the ones captured when this lambda was created. Any change to
        // that function's parameter list has to be mirrored here.
        startAnalysis(downloadCoordinator, isPremiumUnlocked, remoteCameraSession, scope, activity, scanUseCase, analysisResultCache, clips, nearMissClips, promotedNearMissIds, baseAnalyzedClips, timelineScanSegments, timelineNearMissSegments, timelineSelectedSegments, session, analysisDepthState, scanRequestIdState, analysisStageState, analysisJobState, panoramaVideoInfoState, selectedVideoState, premiumUnlockPromptState, analysisErrorMessageState, analysisSubstageState, checkpointSnapshotTransitionActiveState, checkpointSnapshotTransitionTargetProgressState, latestCompletedAnalysisDepthState, activeAnalysisDepthState, scanDiagnosticsState, analysisStartMsState, analysisDurationMsState, playModeState, currentPositionMsState, videoDurationMsState, fullResumePositionMsState, assistantLastResultMessageState, assistantLastExportedClipCountState, assistantLastExportedDurationMsState, assistantLastExportedUrisState, mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase, continuePendingAssistantActionRef, recentToastAtMs, selectedTemplateState, nearMissExpandedState, activeClipIdState, timelineFocusClipIdState, exportProgressState, exportingState, scanningState, scanProgressState, analysisSourceVideoState, remoteCameraBrandRouter, sessionScope, samplingPreview, samplingModeState, assistantPendingStateState, pendingFastPlusUpgradeState, targetUri, resetPlayerState, progressBaseFraction, alreadyInspected)
    }

    // Kotlin treats a function type with a CoroutineScope receiver and one taking CoroutineScope
    // as its first parameter as interchangeable. An instance can therefore be passed wherever
    // either form is expected, and each call runs one inspection followed by at most one
    // startAnalysis.
    override suspend operator fun invoke(coroutineScope: CoroutineScope) = inspectThenStart(coroutineScope)
}
