/*
 * Keeps the analysis session's observable state in a ViewModel, so selected videos, clip lists,
 * timeline segments, playback resume data and analysis progress survive activity recreation. The
 * activity hands these holders to its callbacks and effects, which read and write them directly,
 * and writes recompose whatever read them. The class itself adds only request-id counting, job
 * cancellation and teardown when the ViewModel is cleared.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.CompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import kotlinx.coroutines.Job

class MainSessionViewModel : ViewModel() {
    val selectedVideo: MutableState<Uri?> = mutableStateOf<Uri?>(null)
    val previewVideo: MutableState<Uri?> = mutableStateOf<Uri?>(null)
    val analysisSourceVideo: MutableState<Uri?> = mutableStateOf<Uri?>(null)
    val panoramaVideoInfo: MutableState<PanoramaVideoInfo?> = mutableStateOf<PanoramaVideoInfo?>(null)
    val panoramaResetNonce: MutableState<Int> = mutableStateOf(0)
    /**
     * Observable lists: adding, removing or replacing an element recomposes every reader.
     */
    val clips: SnapshotStateList<CandidateClip> = mutableStateListOf<CandidateClip>()
    val nearMissClips: SnapshotStateList<CandidateClip> = mutableStateListOf<CandidateClip>()
    val promotedNearMissIds: SnapshotStateList<String> = mutableStateListOf<String>()
    val baseAnalyzedClips: SnapshotStateList<CandidateClip> = mutableStateListOf<CandidateClip>()
    val timelineScanSegments: SnapshotStateList<Pair<Float, Float>> = mutableStateListOf<Pair<Float, Float>>()
    val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>> = mutableStateListOf<Pair<Float, Float>>()
    val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>> = mutableStateListOf<Pair<Float, Float>>()
    val activeClipId: MutableState<String?> = mutableStateOf<String?>(null)
    val playMode: MutableState<PlayMode> = mutableStateOf(PlayMode.FULL)
    val clipLoop: MutableState<Boolean> = mutableStateOf(true)
    val timelineFocusClipId: MutableState<String?> = mutableStateOf<String?>(null)
    val nearMissExpanded: MutableState<Boolean> = mutableStateOf(false)
    val fullResumePositionMs: MutableState<Long> = mutableStateOf(0L)
    /**
     * The resume position, the was-playing flag and the restore flag sit here rather than in
     * composition, so they outlast recreation of the activity.
     */
    val resumePlayerPositionMs: MutableState<Long> = mutableStateOf(0L)
    val resumePlayerWasPlaying: MutableState<Boolean> = mutableStateOf(false)
    val restorePlayerAfterRecreate: MutableState<Boolean> = mutableStateOf(false)
    val scanning: MutableState<Boolean> = mutableStateOf(false)
    val scanProgress: MutableState<Float?> = mutableStateOf<Float?>(null)
    val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?> =
        mutableStateOf<ClipRecallEngine.PipelineDiagnostics?>(null)
    val analysisStage: MutableState<AnalysisStage> = mutableStateOf(AnalysisStage.IDLE)
    val analysisErrorMessage: MutableState<String?> = mutableStateOf<String?>(null)
    val analysisStartMs: MutableState<Long> = mutableStateOf(0L)
    val analysisDurationMs: MutableState<Long> = mutableStateOf(0L)
    val scanRequestId: MutableState<Long> = mutableStateOf(0L)
    /**
     * The running analysis job is kept here so cancelAnalysisJob and onCleared can stop it.
     */
    val analysisJob: MutableState<Job?> = mutableStateOf<Job?>(null)
    val latestCompletedAnalysisDepth: MutableState<AnalysisDepth?> = mutableStateOf<AnalysisDepth?>(null)
    val activeAnalysisDepth: MutableState<AnalysisDepth?> = mutableStateOf<AnalysisDepth?>(null)
    val pendingFastPlusUpgrade: MutableState<Boolean> = mutableStateOf(false)
    val checkpointSnapshotTransitionActive: MutableState<Boolean> = mutableStateOf(false)
    val checkpointSnapshotTransitionTargetProgress: MutableState<Float> = mutableStateOf(0f)
    val exportProgress: MutableState<ExportSelectionUseCase.Progress?> =
        mutableStateOf<ExportSelectionUseCase.Progress?>(null)
    val exporting: MutableState<Boolean> = mutableStateOf(false)
    /**
     * A plain map rather than snapshot state. Entries last for the ViewModel's lifetime, but
     * writing them triggers no recomposition.
     */
    val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot> =
        mutableMapOf<AnalysisResultCacheKey, CompletedAnalysisSnapshot>()
    val downloadCoordinator = RemoteDownloadCoordinator()
    val samplingPreview = SamplingPreviewController()

    /**
     * Increments and then returns the new id: starting from 0, successive calls give 1, 2, 3, and
     * the state holder always ends equal to the returned value.
     */
    fun nextScanRequestId(): Long {
        val next = scanRequestId.value + 1L
        scanRequestId.value = next
        return next
    }

    /**
     * With no job the cancel is skipped, and the field ends null either way.
     */
    fun cancelAnalysisJob() {
        analysisJob.value?.cancel()
        analysisJob.value = null
    }

    /**
     * Cancels the analysis before resetting the download prefetch and the sampling preview, then
     * lets the base class finish.
     */
    override fun onCleared() {
        cancelAnalysisJob()
        downloadCoordinator.resetPrefetch()
        samplingPreview.reset()
        super.onCleared()
    }
}
