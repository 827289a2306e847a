/*
 * Runs one analysis on shared Compose state. It first chooses among an inspection detour, a cached
 * result, a continuation from a FAST checkpoint or a clean start. It then launches a coroutine
 * that may download a camera video, reads the duration, streams partial scan results into the UI
 * and stores the finished snapshot in analysisResultCache. scanRequestId is the run token: each
 * call bumps it, and the coroutine compares it with the id it captured before applying results, so
 * an older run stops touching the UI once a newer one begins. On completion it resumes a waiting
 * assistant action and may start itself again for a queued FAST_PLUS upgrade.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.camera.SupportedCameraWifiDetector
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisMediaMetadataCache
import com.ixrotra.actionmoments.processing.AnalysisPartialUiUpdate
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
import com.ixrotra.actionmoments.processing.applyCheckpointSnapshotForContinuation
import com.ixrotra.actionmoments.processing.buildAnalysisRequestValidator
import com.ixrotra.actionmoments.processing.buildAnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.cleanupAnalysisProgressIfLatestRequest
import com.ixrotra.actionmoments.processing.finalizeAnalysisResultIfActive
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
import com.ixrotra.actionmoments.processing.resetAnalysisRunCollections
import com.ixrotra.actionmoments.processing.resetAnalysisRunState
import com.ixrotra.actionmoments.processing.resetPlaybackForNewAnalysis
import com.ixrotra.actionmoments.processing.restoreCompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.runFirstPassStreamingAnalysis
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.util.FileLog
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts the analysis of [targetUri] at the chosen depth, or shows the finished result of the
 * same video, depth and tuning again when one is cached. A running analysis is superseded: its
 * request id is retired, so nothing it still posts is applied.
 *
 * While the premium unlock is missing, a video not [alreadyInspected] is first checked for
 * panorama metadata off the main thread; a panorama shows the PANORAMA prompt and is not scanned.
 * A camera video (an http URI of the selected camera item) is downloaded into the analysis cache
 * first, its progress taking the first 60 % of the bar. [progressBaseFraction] is the share of the
 * bar already spent before the scan begins; [resetPlayerState] puts the player back to the start
 * of the new video. The scan itself runs with the neutral template and each partial result is
 * ranked under the selected template, so a template change later needs no rescan.
 */
internal fun startAnalysis(
    downloadCoordinator: RemoteDownloadCoordinator,
    isPremiumUnlocked: Boolean,
    remoteCameraSession: RemoteCameraSession,
    scope: CoroutineScope,
    activity: MainActivity,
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
    analysisDepth: MutableState<AnalysisDepth>,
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
    latestCompletedAnalysisDepth: MutableState<AnalysisDepth?>,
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
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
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
    assistantPendingState: MutableState<AssistantPendingState?>,
    pendingFastPlusUpgrade: MutableState<Boolean>,
    targetUri: Uri,
    resetPlayerState: Boolean = true,
    progressBaseFraction: Float = 0f,
    alreadyInspected: Boolean = false,
) {
    // A download is needed only when the camera session has a selected item and the target is a
    // remote URI; a local target with a camera item still selected is analysed as a local file.
    val remoteItem = remoteCameraSession.selectedVideoMetadata?.takeIf { targetUri.isRemoteMediaUri() }
    // The panorama check runs in a coroutine and this call returns at once, leaving all run state
    // untouched. Camera downloads skip the check because remoteItem is set, and so do reruns that
    // pass alreadyInspected.
    if (!alreadyInspected && !isPremiumUnlocked && remoteItem == null) {
        scope.launch {
            InspectThenStartAnalysis(
                targetUri, resetPlayerState, progressBaseFraction, activity, premiumUnlockPrompt, downloadCoordinator,
                isPremiumUnlocked, remoteCameraSession, scope, scanUseCase, analysisResultCache, clips, nearMissClips,
                promotedNearMissIds, baseAnalyzedClips, timelineScanSegments, timelineNearMissSegments,
                timelineSelectedSegments, session, analysisDepth, scanRequestId, analysisStage, analysisJob,
                panoramaVideoInfo, selectedVideo, analysisErrorMessage, analysisSubstage,
                checkpointSnapshotTransitionActive, checkpointSnapshotTransitionTargetProgress,
                latestCompletedAnalysisDepth, activeAnalysisDepth, scanDiagnostics, analysisStartMs, analysisDurationMs,
                playMode, currentPositionMs, videoDurationMs, fullResumePositionMs, assistantLastResultMessage,
                assistantLastExportedClipCount, assistantLastExportedDurationMs, assistantLastExportedUris,
                mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase, continuePendingAssistantAction, recentToastAtMs,
                selectedTemplate, nearMissExpanded, activeClipId, timelineFocusClipId, exportProgress, exporting, scanning,
                scanProgress, analysisSourceVideo, remoteCameraBrandRouter, sessionScope, samplingPreview, samplingMode,
                assistantPendingState, pendingFastPlusUpgrade,
            )(this)
        }
        return
    }
    // The depth is captured once, so the cache key, the checkpoint choice and the completion
    // bookkeeping all refer to the same depth even if analysisDepth changes during the run.
    val depth = analysisDepth.value
    // Cancelling only takes effect at the old coroutine's next suspension point. The new request
    // id below is what makes the old run's late results fail their request checks.
    analysisJob.value?.cancel()
    analysisJob.value = null
    // For example, if scanRequestId is 4, this run becomes 5, and a coroutine still holding 4 then
    // sees that the ids differ.
    val requestId = scanRequestId.value + 1L
    scanRequestId.value = requestId
    // Reruns of the same video, such as the chained FAST_PLUS upgrade, pass false; they keep the
    // player position and only set the selected video.
    if (resetPlayerState) {
        resetPlaybackForNewAnalysis(
            targetUri = targetUri,
            onPlayModeChange = { playMode.value = it },
            onCurrentPositionMsChange = { currentPositionMs.longValue = it },
            onVideoDurationMsChange = { setVideoDurationMs(videoDurationMs, it) },
            onFullResumePositionMsChange = { fullResumePositionMs.value = it },
            onSelectedVideoChange = { selectedVideo.value = it }
        )
    } else {
        selectedVideo.value = targetUri
    }
    // For a camera video the source stays null until the downloaded copy exists, and it is set to
    // that copy's URI once caching ends; the request validator is built from this state and
    // analysisUri.
    analysisSourceVideo.value = if (remoteItem == null) targetUri else null
    analysisErrorMessage.value = null
    setAnalysisSubstage(analysisSubstage, null)
    // Any earlier checkpoint transition is closed, so neither a cached result nor a clean start
    // keeps holding updates back.
    setCheckpointSnapshotTransitionActive(checkpointSnapshotTransitionActive, false)
    // The last assistant outcome is cleared before the cache branch, so a reused result also
    // starts with no export summary.
    assistantLastResultMessage.resetAssistantOutcomeState(assistantLastExportedClipCount, assistantLastExportedDurationMs, assistantLastExportedUris)
    // The key includes a tuning signature from scanUseCase, so a changed analysis configuration
    // misses the cache instead of showing an outdated result.
    val cacheKey = buildAnalysisResultCacheKey(targetUri, depth, scanUseCase.analysisConfigSignature(targetUri, depth))
    val cached = analysisResultCache[cacheKey]
    if (cached != null) {
        // The same video, depth and tuning were analysed before: the result is shown again at once.
        restoreCompletedAnalysisSnapshot(
            cached, selectedTemplate.value, scanUseCase, clips, nearMissClips, promotedNearMissIds, baseAnalyzedClips,
            timelineScanSegments, timelineNearMissSegments, timelineSelectedSegments, mergeCandidateClipsUseCase,
            mergeOverlappingClipsUseCase,
            CachedResultNearMissExpandedSetter(nearMissExpanded),
            CachedResultActiveClipIdSetter(activeClipId),
            CachedResultTimelineFocusClipIdSetter(timelineFocusClipId),
            CachedResultExportProgressSetter(exportProgress),
            CachedResultExportingSetter(exporting),
            CachedResultScanningSetter(scanning),
            CachedResultScanProgressSetter(scanProgress),
            CachedResultScanDiagnosticsSetter(scanDiagnostics),
            CachedResultAnalysisStageSetter(analysisStage),
            CachedResultAnalysisDurationMsSetter(analysisDurationMs),
            CachedResultVideoDurationMsSetter(videoDurationMs),
        )
        // Marking the depth as completed and clearing activeAnalysisDepth makes the UI treat the
        // reuse as a finished run. No job is launched, but scanRequestId has already been bumped,
        // so any older run is still retired.
        latestCompletedAnalysisDepth.value = depth
        activeAnalysisDepth.value = null
        Toast.makeText(activity, activity.getString(R.string.toast_reuse_last_analysis), Toast.LENGTH_SHORT).show()
        return
    }
    // The UI sampling mode is mapped to the engine enum by name; valueOf throws if a name has no
    // match.
    val adaptiveSamplingMode = ClipRecallEngine.AdaptiveSamplingMode.valueOf(samplingMode.value.name)
    // Only a FAST_PLUS run looks for a finished FAST snapshot of the same video, with FAST's own
    // tuning signature, to continue from.
    val fastCheckpoint = if (depth == AnalysisDepth.FAST_PLUS) {
        analysisResultCache[buildAnalysisResultCacheKey(targetUri, AnalysisDepth.FAST, scanUseCase.analysisConfigSignature(targetUri, AnalysisDepth.FAST))]
    } else {
        null
    }
    if (fastCheckpoint != null) {
        // An upgrade from a finished FAST run keeps its clips on screen while FAST_PLUS goes on; the
        // first FAST_PLUS updates are held back until the hand-over has been shown.
        val checkpointProgress = scanUseCase.estimateFastPlusCheckpointProgress(targetUri, adaptiveSamplingMode) ?: 0f
        // checkpointProgress is the estimated share of the FAST_PLUS bar that the finished FAST
        // run already covers, or 0 without an estimate; the bar resumes there instead of starting
        // over.
        applyCheckpointSnapshotForContinuation(
            fastCheckpoint, selectedTemplate.value, scanUseCase, clips, nearMissClips, promotedNearMissIds,
            baseAnalyzedClips, timelineScanSegments, timelineNearMissSegments, timelineSelectedSegments,
            mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase, checkpointProgress,
            NewRunNearMissExpandedSetter(nearMissExpanded),
            NewRunActiveClipIdSetter(activeClipId),
            NewRunTimelineFocusClipIdSetter(timelineFocusClipId),
            NewRunExportProgressSetter(exportProgress),
            NewRunExportingSetter(exporting),
            NewRunScanningSetter(scanning),
            NewRunScanProgressSetter(scanProgress),
            NewRunScanDiagnosticsSetter(scanDiagnostics),
            NewRunAnalysisStageSetter(analysisStage),
            NewRunVideoDurationMsSetter(videoDurationMs),
        )
        // The flag and the target progress describe the hand-over. While the flag is true, partial
        // updates are parked in pendingCheckpointUiUpdate instead of being applied.
        setCheckpointSnapshotTransitionActive(checkpointSnapshotTransitionActive, true)
        checkpointSnapshotTransitionTargetProgress.value = checkpointProgress
    } else {
        // A clean run empties every clip and timeline list before the first partial update
        // arrives.
        resetAnalysisRunCollections(
            clips, nearMissClips, promotedNearMissIds, baseAnalyzedClips, timelineScanSegments,
            timelineNearMissSegments, timelineSelectedSegments
        )
        resetAnalysisRunState(
            NewRunNearMissExpandedSetter(nearMissExpanded),
            NewRunActiveClipIdSetter(activeClipId),
            NewRunTimelineFocusClipIdSetter(timelineFocusClipId),
            NewRunExportProgressSetter(exportProgress),
            NewRunExportingSetter(exporting),
            NewRunScanningSetter(scanning),
            NewRunScanProgressSetter(scanProgress),
            NewRunScanDiagnosticsSetter(scanDiagnostics),
        )
        // For example, a rerun that passes 0.60 starts the bar at 60 % instead of at zero.
        setScanProgress(scanProgress, progressBaseFraction)
        // Camera videos begin in CACHING, because the download comes before loading.
        setAnalysisStage(analysisStage, if (remoteItem != null) AnalysisStage.CACHING else AnalysisStage.LOADING_VIDEO)
    }
    // activeAnalysisDepth stays set for the whole run and is cleared in finally only while this
    // run is still the latest.
    activeAnalysisDepth.value = depth
    analysisStartMs.value = System.currentTimeMillis()
    // The duration restarts at 0 and gets the real elapsed time only when the run completes.
    NewRunAnalysisDurationMsSetter(analysisDurationMs)(0L)
    FileLog.d("Analysis", "startAnalysis request=$requestId depth=$depth uri=$targetUri")
    // The job is stored so that the next call can cancel it.
    analysisJob.value = scope.launch {
        try {
            var analysisUri = targetUri
            var analysisBase = progressBaseFraction
            if (remoteItem != null) {
                // The cache phase brackets the download; the failure path ends it as well, so a
                // download that throws does not leave the phase open.
                downloadCoordinator.beginCachePhase()
                val cacheResult = remoteCameraBrandRouter.prepareVideoForAnalysis(
                    currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(activity),
                    pendingGoProWifiSsid = remoteCameraSession.coordinatorPendingGoProSsid,
                    item = remoteItem,
                    onProgress = CameraDownloadProgressHandler(
                        requestId, downloadCoordinator, remoteItem, samplingPreview, sessionScope, activity,
                        remoteItem.downloadUrl, scanRequestId, scanProgress, scanning
                    )
                )
                downloadCoordinator.endCachePhase()
                // If a newer request began during the download, this run exits without touching
                // the UI.
                if (scanRequestId.value != requestId) return@launch
                analysisUri = cacheResult.uri
                // The download used the first 60 % of the bar, so scanning continues from at least
                // 0.6; a larger base passed in is kept.
                analysisBase = maxOf(analysisBase, 0.6f)
                analysisSourceVideo.value = analysisUri
                setAnalysisStage(analysisStage, AnalysisStage.LOADING_VIDEO)
            }
            // The duration is read from the file only when none is known yet. The reading is
            // dropped for a superseded request or when it is not positive.
            if (videoDurationMs.longValue <= 0L) {
                val durationMs = withContext(Dispatchers.IO) { AnalysisMediaMetadataCache.readDurationMs(activity, analysisUri) }
                if (scanRequestId.value == requestId && durationMs > 0L) setVideoDurationMs(videoDurationMs, durationMs)
            }
            // isActiveRequest ties this run's id and analysisUri to the current states, and it is
            // handed to each step that writes results.
            val isActiveRequest = buildAnalysisRequestValidator(
                requestId, ActiveRequestIdProvider(scanRequestId), ActiveRequestSourceProvider(analysisSourceVideo), analysisUri
            )
            // A continuation keeps the stage that the checkpoint snapshot set.
            if (fastCheckpoint == null) setAnalysisStage(analysisStage, AnalysisStage.INITIALIZING)
            // Partial progress is scaled into the part of the bar that remains. With a base of
            // 0.6, the scan fills 0.6 to 1.0, a span of 0.4.
            val applyAnalysisUiUpdateNow = AnalysisUiUpdateApplier(
                baseAnalyzedClips, timelineScanSegments, timelineNearMissSegments, timelineSelectedSegments,
                analysisBase, 1f - analysisBase, requestId, analysisUri, samplingPreview, sessionScope, activity,
                analysisSubstage, analysisStage, scanProgress, scanDiagnostics, remoteCameraSession, downloadCoordinator,
                analysisDepth, clips, nearMissClips, promotedNearMissIds, mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase, activeClipId, analysisSourceVideo, selectedVideo, isActiveRequest, scanning
            )
            // Holds the latest partial update withheld during the checkpoint transition; the
            // updater and the waiting coroutine share it.
            val pendingCheckpointUiUpdate = Ref.ObjectRef<AnalysisPartialUiUpdate?>()
            if (fastCheckpoint != null) {
                // This is a child of the analysis job, so it is cancelled with that job; it
                // applies the parked update once the transition ends.
                launch {
                    awaitAndApplyCheckpointUpdate(
                        pendingCheckpointUiUpdate, checkpointSnapshotTransitionActive, isActiveRequest, applyAnalysisUiUpdateNow
                    )
                }
            }
            // The scan runs in this job's scope, and each partial update passes through the
            // checkpoint-aware updater, which applies it at once unless a transition is running.
            val result = runFirstPassStreamingAnalysis(
                scope = this,
                targetUri = analysisUri,
                scanUseCase = scanUseCase,
                analysisDepth = depth,
                samplingMode = adaptiveSamplingMode,
                selectedTemplateProvider = SelectedTemplateProvider(selectedTemplate),
                videoDurationMsProvider = VideoDurationProvider(videoDurationMs),
                shouldApply = isActiveRequest,
                onPartialUpdate = CheckpointAwareUiUpdater(
                    pendingCheckpointUiUpdate, applyAnalysisUiUpdateNow, checkpointSnapshotTransitionActive
                )
            )
            // Evaluated once, so every step below agrees on whether this run still owns the UI.
            val completed = isActiveRequest()
            // A scan that ends inside the Fast hand-over shows its held-back update before the result.
            pendingCheckpointUiUpdate.element?.takeIf { completed }?.let(applyAnalysisUiUpdateNow)
            // Cleared so the waiting coroutine cannot apply it after the final result.
            pendingCheckpointUiUpdate.element = null
            // For an active run, the final clips replace baseAnalyzedClips and the selected
            // template is applied to them.
            finalizeAnalysisResultIfActive(completed, result, ReplaceBaseAnalyzedClips(baseAnalyzedClips)) {
                applyTemplateToCurrentBase(
                    baseAnalyzedClips, clips, scanUseCase, timelineNearMissSegments, timelineSelectedSegments,
                    nearMissClips, promotedNearMissIds, mergeOverlappingClipsUseCase, activeClipId, videoDurationMs,
                    scanDiagnostics, timelineFocusClipId, playMode, currentPositionMs, nearMissExpanded,
                    selectedTemplate.value
                )
            }
            // A superseded run skips the completion bookkeeping, the caching and the assistant
            // continuation.
            if (!completed) return@launch
            setCheckpointSnapshotTransitionActive(checkpointSnapshotTransitionActive, false)
            setScanProgress(scanProgress, 1f)
            setAnalysisSubstage(analysisSubstage, null)
            setAnalysisStage(analysisStage, AnalysisStage.COMPLETED)
            // The elapsed wall time since the start, coerced so it is never negative even if the
            // clock moved back.
            writeAnalysisDurationMs(analysisDurationMs, (System.currentTimeMillis() - readAnalysisStartMs(analysisStartMs)).coerceAtLeast(0L))
            latestCompletedAnalysisDepth.value = depth
            // The snapshot is cached only when diagnostics exist. A later start with the same key
            // then restores it instead of scanning.
            scanDiagnostics.value?.let { diagnostics ->
                analysisResultCache[cacheKey] = CompletedAnalysisSnapshot(
                    baseAnalyzedClips = result,
                    diagnostics = diagnostics,
                    analysisDurationMs = analysisDurationMs.value,
                    videoDurationMs = videoDurationMs.longValue
                )
            }
            FileLog.d("Analysis", "analysis completed request=$requestId clips=${clips.size} nearMiss=${nearMissClips.size}")
            // An assistant action that waited for this result goes on now.
            if (assistantPendingState.value?.let { it.pendingAction != null || it.pendingAutoExportTemplate != null } == true) {
                // The continuation is taken and cleared before it is invoked, so it runs at most
                // once even if it starts another analysis.
                val continuation = continuePendingAssistantAction.element
                continuePendingAssistantAction.element = null
                continuation?.invoke()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a superseded job ends as cancelled instead of being
            // reported as a failed video.
            throw e
        } catch (e: Exception) {
            FileLog.e("Analysis", "analysis failed request=$requestId uri=$targetUri", e)
            // Only the latest request reports the failure; the cache phase is ended in case the
            // download itself threw.
            if (scanRequestId.value == requestId) {
                downloadCoordinator.endCachePhase()
                analysisErrorMessage.value = activity.getString(R.string.analysis_error_selected_video_unavailable)
                setAnalysisStage(analysisStage, AnalysisStage.ABORTED)
            }
        } finally {
            // This runs on success, failure and cancellation alike. The id checks stop an older
            // run from clearing the newer run's depth and scanning state.
            if (scanRequestId.value == requestId) activeAnalysisDepth.value = null
            cleanupAnalysisProgressIfLatestRequest(
                requestId, scanRequestId.value, ScanningStateSetter(scanning), ClearTimelineScanSegments(timelineScanSegments)
            )
        }
        // A FAST_PLUS upgrade asked for while FAST ran starts once FAST has finished.
        if (scanRequestId.value == requestId && depth == AnalysisDepth.FAST && pendingFastPlusUpgrade.value &&
            analysisStage.value == AnalysisStage.COMPLETED
        ) {
            // The flag is cleared before the restart, so the FAST_PLUS run cannot chain into
            // another upgrade.
            pendingFastPlusUpgrade.value = false
            analysisDepth.value = AnalysisDepth.FAST_PLUS
            // The restart runs inside this finishing job, keeps the player state and skips
            // inspection. Its cancel of analysisJob targets this job, which has nothing left to
            // run after this call.
            startAnalysis(
                downloadCoordinator, isPremiumUnlocked, remoteCameraSession, scope, activity, scanUseCase,
                analysisResultCache, clips, nearMissClips, promotedNearMissIds, baseAnalyzedClips, timelineScanSegments,
                timelineNearMissSegments, timelineSelectedSegments, session, analysisDepth, scanRequestId, analysisStage,
                analysisJob, panoramaVideoInfo, selectedVideo, premiumUnlockPrompt, analysisErrorMessage, analysisSubstage,
                checkpointSnapshotTransitionActive, checkpointSnapshotTransitionTargetProgress,
                latestCompletedAnalysisDepth, activeAnalysisDepth, scanDiagnostics, analysisStartMs, analysisDurationMs,
                playMode, currentPositionMs, videoDurationMs, fullResumePositionMs, assistantLastResultMessage,
                assistantLastExportedClipCount, assistantLastExportedDurationMs, assistantLastExportedUris,
                mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase, continuePendingAssistantAction, recentToastAtMs,
                selectedTemplate, nearMissExpanded, activeClipId, timelineFocusClipId, exportProgress, exporting, scanning,
                scanProgress, analysisSourceVideo, remoteCameraBrandRouter, sessionScope, samplingPreview, samplingMode,
                assistantPendingState, pendingFastPlusUpgrade,
                targetUri = targetUri,
                resetPlayerState = false,
                progressBaseFraction = 0f,
                alreadyInspected = true,
            )
        }
    }
}
