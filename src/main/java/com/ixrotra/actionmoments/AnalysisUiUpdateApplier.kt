/*
 * Built as a (AnalysisPartialUiUpdate) -> Unit callback, it takes each partial analysis update and
 * writes it into the Compose state, lists and services captured at construction. Each call sets
 * substage and stage, converts the stored overall progress into a fraction inside this analysis
 * window, and lets applyAnalysisPartialUiUpdateToMutableState update the base clips and the
 * timeline segments. It then writes the widened progress, diagnostics and incident context. Once
 * the update carries base clips, it publishes the templated partial result as clips, and it may
 * request a preview frame at the latest sample time.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisPartialUiUpdate
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.applyAnalysisPartialUiUpdateToMutableState
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

// Applies one partial analysis update into all related UI state holders.
internal class AnalysisUiUpdateApplier(
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val analysisBase: Float,
    private val analysisShare: Float,
    private val requestId: Long,
    private val targetUri: Uri,
    private val samplingPreview: SamplingPreviewController,
    private val sessionScope: CoroutineScope,
    private val activity: MainActivity,
    private val analysisSubstateState: MutableState<AnalysisSubstage?>,
    private val analysisStageState: MutableState<AnalysisStage>,
    private val scanProgressState: MutableState<Float?>,
    private val scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val remoteCameraSession: RemoteCameraSession,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val analysisDepthState: MutableState<AnalysisDepth>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val activeClipIdState: MutableState<String?>,
    private val analysisSourceVideoState: MutableState<Uri?>,
    private val selectedVideoState: MutableState<Uri?>,
    private val isActiveRequest: () -> Boolean,
    private val scanningState: MutableState<Boolean>
) : (AnalysisPartialUiUpdate) -> Unit {
    // Diagnostics are stored before the incident-context and clip-result calls, so both calls are
    // passed a state that already holds this update's diagnostics.
    override fun invoke(uiUpdate: AnalysisPartialUiUpdate) {
        setAnalysisSubstage(analysisSubstateState, uiUpdate.substage)
        setAnalysisStage(
            analysisStageState,
            when {
                // These two substages always count as ANALYZING. Any other substage counts as
                // ANALYZING only once primary sample ratios exist, and otherwise as INITIALIZING.
                uiUpdate.substage == AnalysisSubstage.AUDIO_SCANNING ||
                    uiUpdate.substage == AnalysisSubstage.FINALIZING_CANDIDATES -> AnalysisStage.ANALYZING
                uiUpdate.diagnostics.primarySampleRatios.isNotEmpty() -> AnalysisStage.ANALYZING
                else -> AnalysisStage.INITIALIZING
            }
        )
        val scanProgressBefore = getScanProgress(scanProgressState)?.let { progressTotal ->
            if (progressTotal <= analysisBase) 0f else ((progressTotal - analysisBase) / analysisShare).coerceIn(0f, 1f)
        } ?: 0f
        // The return value is treated as a fraction within this analysis window. The previous
        // fraction is passed in as currentScanProgress.
        val progressInAnalysis = applyAnalysisPartialUiUpdateToMutableState(
            uiUpdate = uiUpdate,
            baseAnalyzedClips = baseAnalyzedClips,
            timelineScanSegments = timelineScanSegments,
            timelineNearMissSegments = timelineNearMissSegments,
            timelineSelectedSegments = timelineSelectedSegments,
            currentScanProgress = scanProgressBefore
        )
        // Maps the fraction back onto the overall bar. With base 0.2, share 0.6 and a fraction of
        // 0.75, this gives 0.2 + 0.45 = 0.65, clamped to [0, 1].
        setScanProgress(scanProgressState, (analysisBase + analysisShare * progressInAnalysis).coerceIn(0f, 1f))
        setScanDiagnostics(scanDiagnosticsState, uiUpdate.diagnostics)
        updateAnalysisIncidentContext(
            remoteCameraSession = remoteCameraSession,
            scanDiagnosticsState = scanDiagnosticsState,
            downloadCoordinator = downloadCoordinator,
            analysisDepthState = analysisDepthState,
            analysisStageState = analysisStageState,
            analysisRequestId = requestId,
            targetVideoUri = targetUri,
            diagnostics = uiUpdate.diagnostics,
            extra = mapOf(
                "analysisProgress" to getScanProgress(scanProgressState)?.toString()
            )
        )
        // Publish the templated partial clips once base clips exist.
        if (uiUpdate.baseAnalyzedClips.isNotEmpty()) {
            // The guard tests the update's own baseAnalyzedClips, not the shared list. Partial
            // results are always published with isRateLimited set to false.
            applyClipResult(
                clips = clips,
                nearMissClips = nearMissClips,
                promotedNearMissIds = promotedNearMissIds,
                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                activeClipIdState = activeClipIdState,
                scanDiagnosticsState = scanDiagnosticsState,
                clipsResult = uiUpdate.templatedPartial,
                isRateLimited = false
            )
        }
        // Prefers the analysis source video and falls back to the selected video. If both are
        // null, no preview capture is attempted.
        val currentPreviewUri = getAnalysisSourceVideo(analysisSourceVideoState) ?: getSelectedVideo(selectedVideoState)
        // A capture is requested only when the update has a sample time and a preview video
        // exists. ScanningActiveCheck re-evaluates isActiveRequest() and the scanning flag each
        // time it is invoked, so the capture can check both at run time.
        uiUpdate.diagnostics.latestSampleTimeMs?.let { sampleTimeMs ->
            currentPreviewUri?.let { sourceUri ->
                samplingPreview.maybeCapture(
                    scope = sessionScope,
                    context = activity,
                    video = sourceUri,
                    targetMs = sampleTimeMs,
                    isActiveRequest = ScanningActiveCheck(isActiveRequest, scanningState)
                )
            }
        }
    }
}
