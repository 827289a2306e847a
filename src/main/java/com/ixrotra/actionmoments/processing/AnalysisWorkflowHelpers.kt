/*
 * Holds the state helpers for a video clip-analysis screen. They clear, restore and refill
 * caller-owned mutable lists of clips and timeline segments, and they push scalar UI state through
 * callbacks. A scan produces scored candidates, which are kept as the "base" result. The selected
 * template is then applied to that base. The scored list is split into primary and near-miss
 * tiers, merged with what is already shown, and written in place with replaceMutableList. Async
 * scan work is tied to a request id, and a validator closure re-checks it so results from a
 * superseded request are dropped.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipSection
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine.Template
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies the update's base clips and three segment lists into the caller's lists in place, and
 * returns a progress that never moves backwards. The visible clip and near-miss lists are not
 * touched here.
 */
internal fun applyAnalysisPartialUiUpdateToMutableState(
    uiUpdate: AnalysisPartialUiUpdate,
    baseAnalyzedClips: MutableList<CandidateClip>,
    timelineScanSegments: MutableList<Pair<Float, Float>>,
    timelineNearMissSegments: MutableList<Pair<Float, Float>>,
    timelineSelectedSegments: MutableList<Pair<Float, Float>>,
    currentScanProgress: Float?
): Float {
    // Writing element by element keeps the same list instances, so anything holding these lists
    // sees the new contents.
    replaceMutableList(baseAnalyzedClips, uiUpdate.baseAnalyzedClips)
    replaceMutableList(timelineScanSegments, uiUpdate.scanSegments)
    replaceMutableList(timelineNearMissSegments, uiUpdate.timelineSegments.nearMissSegments)
    replaceMutableList(timelineSelectedSegments, uiUpdate.timelineSegments.selectedSegments)
    // Worked example: a current value of 0.6 with an update of 0.4 returns 0.6, and a null current
    // with an update of 0.4 returns 0.4.
    return maxOf(currentScanProgress ?: 0f, uiUpdate.progress)
}

/**
 * Empties all seven run collections. The restore and continuation paths call this before
 * refilling, so clips from an earlier run never mix with the new ones.
 */
internal fun resetAnalysisRunCollections(
    clips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    promotedNearMissIds: MutableList<String>,
    baseAnalyzedClips: MutableList<CandidateClip>,
    timelineScanSegments: MutableList<Pair<Float, Float>>,
    timelineNearMissSegments: MutableList<Pair<Float, Float>>,
    timelineSelectedSegments: MutableList<Pair<Float, Float>>
) {
    clips.clear()
    nearMissClips.clear()
    promotedNearMissIds.clear()
    baseAnalyzedClips.clear()
    timelineScanSegments.clear()
    timelineNearMissSegments.clear()
    timelineSelectedSegments.clear()
}

/**
 * Pushes the UI flags for a fresh scan: collapsed near-miss panel, no active or focused clip, no
 * export, scanning on, progress 0 and no diagnostics. It does not touch the clip or segment lists.
 */
internal fun resetAnalysisRunState(
    onNearMissExpandedChange: (Boolean) -> Unit,
    onActiveClipIdChange: (String?) -> Unit,
    onTimelineFocusClipIdChange: (String?) -> Unit,
    onExportProgressChange: (ExportSelectionUseCase.Progress?) -> Unit,
    onExportingChange: (Boolean) -> Unit,
    onScanningChange: (Boolean) -> Unit,
    onScanProgressChange: (Float) -> Unit,
    onScanDiagnosticsChange: (ClipRecallEngine.PipelineDiagnostics?) -> Unit
) {
    onNearMissExpandedChange(false)
    onActiveClipIdChange(null)
    onTimelineFocusClipIdChange(null)
    onExportProgressChange(null)
    onExportingChange(false)
    onScanningChange(true)
    onScanProgressChange(0f)
    onScanDiagnosticsChange(null)
}

/**
 * Rebuilds the finished screen from a stored analysis without rescanning. It clears everything and
 * marks the scan done, then restores the base clips and sample markers. Next it re-runs the
 * currently selected template over the base, fills the clip lists through the same merge path a
 * live run uses, and finally sets the stage to COMPLETED.
 */
internal fun restoreCompletedAnalysisSnapshot(
    snapshot: CompletedAnalysisSnapshot,
    selectedTemplate: Template,
    scanUseCase: ScanVideoUseCase,
    clips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    promotedNearMissIds: MutableList<String>,
    baseAnalyzedClips: MutableList<CandidateClip>,
    timelineScanSegments: MutableList<Pair<Float, Float>>,
    timelineNearMissSegments: MutableList<Pair<Float, Float>>,
    timelineSelectedSegments: MutableList<Pair<Float, Float>>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    onNearMissExpandedChange: (Boolean) -> Unit,
    onActiveClipIdChange: (String?) -> Unit,
    onTimelineFocusClipIdChange: (String?) -> Unit,
    onExportProgressChange: (ExportSelectionUseCase.Progress?) -> Unit,
    onExportingChange: (Boolean) -> Unit,
    onScanningChange: (Boolean) -> Unit,
    onScanProgressChange: (Float) -> Unit,
    onScanDiagnosticsChange: (ClipRecallEngine.PipelineDiagnostics?) -> Unit,
    onAnalysisStageChange: (AnalysisStage) -> Unit,
    onAnalysisDurationMsChange: (Long) -> Unit,
    onVideoDurationMsChange: (Long) -> Unit
) {
    resetAnalysisRunCollections(
        clips = clips,
        nearMissClips = nearMissClips,
        promotedNearMissIds = promotedNearMissIds,
        baseAnalyzedClips = baseAnalyzedClips,
        timelineScanSegments = timelineScanSegments,
        timelineNearMissSegments = timelineNearMissSegments,
        timelineSelectedSegments = timelineSelectedSegments
    )
    onNearMissExpandedChange(false)
    onActiveClipIdChange(null)
    onTimelineFocusClipIdChange(null)
    onExportProgressChange(null)
    onExportingChange(false)
    onScanningChange(false)
    // The snapshot is a finished run, so scanning is switched off and progress is set to full.
    onScanProgressChange(1f)
    onAnalysisDurationMsChange(snapshot.analysisDurationMs)
    // A zero or negative stored duration is skipped, so it cannot overwrite a duration already
    // known from elsewhere.
    if (snapshot.videoDurationMs > 0L) {
        onVideoDurationMsChange(snapshot.videoDurationMs)
    }
    baseAnalyzedClips.addAll(snapshot.baseAnalyzedClips)
    // Uses the same 0.0018 marker width as buildAnalysisPartialUiUpdate, so restored scan markers
    // match the live ones.
    timelineScanSegments.addAll(buildSamplePointSegments(snapshot.diagnostics.primarySampleRatios, 0.0018f))
    // The template is applied to the stored base clips now, so a template changed since the
    // snapshot was taken still takes effect.
    val uiUpdate = buildTemplateApplyUiUpdate(
        baseAnalyzedClips = snapshot.baseAnalyzedClips,
        template = selectedTemplate,
        scanUseCase = scanUseCase,
        videoDurationMs = snapshot.videoDurationMs,
        currentDiagnostics = snapshot.diagnostics
    )
    timelineNearMissSegments.addAll(uiUpdate.timelineSegments.nearMissSegments)
    timelineSelectedSegments.addAll(uiUpdate.timelineSegments.selectedSegments)
    // The lists were just cleared, so no promotions carry over and the merge starts from an empty
    // current list.
    applyClipResultToMutableState(
        currentClips = clips,
        nearMissClips = nearMissClips,
        result = uiUpdate.templated,
        promotedNearMissIds = emptySet(),
        activeClipId = null,
        mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase
    )
    onScanDiagnosticsChange(uiUpdate.diagnostics)
    // Stage is set last, after every list and the diagnostics hold the restored values.
    onAnalysisStageChange(AnalysisStage.COMPLETED)
}

/**
 * Works like restoreCompletedAnalysisSnapshot, with three differences. Scanning stays on, progress
 * takes the given checkpoint value, and the stage ends at ANALYZING. The analysis duration is not
 * set. The screen then shows the checkpoint's results while a scan carries on.
 */
internal fun applyCheckpointSnapshotForContinuation(
    snapshot: CompletedAnalysisSnapshot,
    selectedTemplate: Template,
    scanUseCase: ScanVideoUseCase,
    clips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    promotedNearMissIds: MutableList<String>,
    baseAnalyzedClips: MutableList<CandidateClip>,
    timelineScanSegments: MutableList<Pair<Float, Float>>,
    timelineNearMissSegments: MutableList<Pair<Float, Float>>,
    timelineSelectedSegments: MutableList<Pair<Float, Float>>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    progress: Float,
    onNearMissExpandedChange: (Boolean) -> Unit,
    onActiveClipIdChange: (String?) -> Unit,
    onTimelineFocusClipIdChange: (String?) -> Unit,
    onExportProgressChange: (ExportSelectionUseCase.Progress?) -> Unit,
    onExportingChange: (Boolean) -> Unit,
    onScanningChange: (Boolean) -> Unit,
    onScanProgressChange: (Float) -> Unit,
    onScanDiagnosticsChange: (ClipRecallEngine.PipelineDiagnostics?) -> Unit,
    onAnalysisStageChange: (AnalysisStage) -> Unit,
    onVideoDurationMsChange: (Long) -> Unit
) {
    resetAnalysisRunCollections(
        clips = clips,
        nearMissClips = nearMissClips,
        promotedNearMissIds = promotedNearMissIds,
        baseAnalyzedClips = baseAnalyzedClips,
        timelineScanSegments = timelineScanSegments,
        timelineNearMissSegments = timelineNearMissSegments,
        timelineSelectedSegments = timelineSelectedSegments
    )
    onNearMissExpandedChange(false)
    onActiveClipIdChange(null)
    onTimelineFocusClipIdChange(null)
    onExportProgressChange(null)
    onExportingChange(false)
    onScanningChange(true)
    // Clamped so that an out-of-range checkpoint value such as 1.3 shows as 1.0.
    onScanProgressChange(progress.coerceIn(0f, 1f))
    if (snapshot.videoDurationMs > 0L) {
        onVideoDurationMsChange(snapshot.videoDurationMs)
    }
    baseAnalyzedClips.addAll(snapshot.baseAnalyzedClips)
    timelineScanSegments.addAll(buildSamplePointSegments(snapshot.diagnostics.primarySampleRatios, 0.0018f))
    val uiUpdate = buildTemplateApplyUiUpdate(
        baseAnalyzedClips = snapshot.baseAnalyzedClips,
        template = selectedTemplate,
        scanUseCase = scanUseCase,
        videoDurationMs = snapshot.videoDurationMs,
        currentDiagnostics = snapshot.diagnostics
    )
    timelineNearMissSegments.addAll(uiUpdate.timelineSegments.nearMissSegments)
    timelineSelectedSegments.addAll(uiUpdate.timelineSegments.selectedSegments)
    applyClipResultToMutableState(
        currentClips = clips,
        nearMissClips = nearMissClips,
        result = uiUpdate.templated,
        promotedNearMissIds = emptySet(),
        activeClipId = null,
        mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase
    )
    onScanDiagnosticsChange(uiUpdate.diagnostics)
    onAnalysisStageChange(AnalysisStage.ANALYZING)
}

/**
 * The key is built from the source Uri (as its string form), the depth and the tuning signature.
 * Any change to one of the three gives a different key.
 */
internal fun buildAnalysisResultCacheKey(
    targetUri: Uri,
    analysisDepth: AnalysisDepth,
    tuningSignature: String
): AnalysisResultCacheKey {
    return AnalysisResultCacheKey(
        uri = targetUri.toString(),
        analysisDepth = analysisDepth,
        tuningSignature = tuningSignature
    )
}

/**
 * Returns playback to full-video mode at position 0 with an unknown duration, then selects the new
 * source.
 */
internal fun resetPlaybackForNewAnalysis(
    targetUri: Uri,
    onPlayModeChange: (PlayMode) -> Unit,
    onCurrentPositionMsChange: (Long) -> Unit,
    onVideoDurationMsChange: (Long) -> Unit,
    onFullResumePositionMsChange: (Long) -> Unit,
    onSelectedVideoChange: (Uri) -> Unit
) {
    onPlayModeChange(PlayMode.FULL)
    onCurrentPositionMsChange(0L)
    onVideoDurationMsChange(0L)
    onFullResumePositionMsChange(0L)
    onSelectedVideoChange(targetUri)
}

/**
 * Runs the first scan pass on the IO dispatcher, always with the NEUTRAL template. Each partial
 * result is handed to a job launched in the given scope on the Default dispatcher. That job builds
 * a UI update using whatever template is selected at that moment, then delivers it on the main
 * thread. The scan's final clip list is returned only after every scheduled partial job has
 * finished or bailed out.
 */
internal suspend fun runFirstPassStreamingAnalysis(
    scope: CoroutineScope,
    targetUri: Uri,
    scanUseCase: ScanVideoUseCase,
    analysisDepth: AnalysisDepth = AnalysisDepth.FAST,
    samplingMode: ClipRecallEngine.AdaptiveSamplingMode = ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE,
    selectedTemplateProvider: () -> Template,
    videoDurationMsProvider: () -> Long,
    shouldApply: () -> Boolean,
    onPartialUpdate: (AnalysisPartialUiUpdate) -> Unit
): List<CandidateClip> {
    // Collects one job for each partial callback, so they can all be awaited before returning.
    val partialApplyJobs = mutableListOf<Job>()
    // The base result is scored without template bonuses, so a template can later be applied to
    // the stored base without scanning again.
    val firstPassTemplate = Template.NEUTRAL
    val result = withContext(Dispatchers.IO) {
        // FAST and FAST_PLUS have their own runners; any other depth falls to the standard runner.
        // All three branches handle partials the same way.
        when (analysisDepth) {
            AnalysisDepth.FAST -> scanUseCase.runFastStreamingWithTemplate(
                uri = targetUri,
                template = firstPassTemplate,
                samplingMode = samplingMode,
                onPartial = { (partialProgress, partialClips, partialDiagnostics, partialSubstage) ->
                    val scheduledJob = scope.launch(Dispatchers.Default) {
                        // An early check skips building an update for a request that has already
                        // been superseded.
                        if (!shouldApply()) return@launch
                        val uiUpdate = buildAnalysisPartialUiUpdate(
                            partialClips = partialClips,
                            partialProgress = partialProgress,
                            partialDiagnostics = partialDiagnostics,
                            partialSubstage = partialSubstage,
                            selectedTemplate = selectedTemplateProvider(),
                            scanUseCase = scanUseCase,
                            videoDurationMs = videoDurationMsProvider()
                        )
                        // The request is checked again because it may have been replaced while the
                        // update was being built.
                        if (!shouldApply()) return@launch
                        // The update is delivered on the main dispatcher because onPartialUpdate
                        // writes UI state.
                        withContext(Dispatchers.Main.immediate) {
                            onPartialUpdate(uiUpdate)
                        }
                    }
                    partialApplyJobs += scheduledJob
                }
            )

            // Same partial handling as the FAST branch; only the scan runner differs.
            AnalysisDepth.FAST_PLUS -> scanUseCase.runFastPlusStreamingWithTemplate(
                uri = targetUri,
                template = firstPassTemplate,
                samplingMode = samplingMode,
                onPartial = { (partialProgress, partialClips, partialDiagnostics, partialSubstage) ->
                    val scheduledJob = scope.launch(Dispatchers.Default) {
                        if (!shouldApply()) return@launch
                        val uiUpdate = buildAnalysisPartialUiUpdate(
                            partialClips = partialClips,
                            partialProgress = partialProgress,
                            partialDiagnostics = partialDiagnostics,
                            partialSubstage = partialSubstage,
                            selectedTemplate = selectedTemplateProvider(),
                            scanUseCase = scanUseCase,
                            videoDurationMs = videoDurationMsProvider()
                        )
                        if (!shouldApply()) return@launch
                        withContext(Dispatchers.Main.immediate) {
                            onPartialUpdate(uiUpdate)
                        }
                    }
                    partialApplyJobs += scheduledJob
                }
            )

            else -> scanUseCase.runStandardStreamingWithTemplate(
                uri = targetUri,
                template = firstPassTemplate,
                samplingMode = samplingMode,
                onPartial = { (partialProgress, partialClips, partialDiagnostics, partialSubstage) ->
                    val scheduledJob = scope.launch(Dispatchers.Default) {
                        // Standard-depth partials use the same two-point request check and
                        // main-thread delivery as the branches above.
                        if (!shouldApply()) return@launch
                        val uiUpdate = buildAnalysisPartialUiUpdate(
                            partialClips = partialClips,
                            partialProgress = partialProgress,
                            partialDiagnostics = partialDiagnostics,
                            partialSubstage = partialSubstage,
                            selectedTemplate = selectedTemplateProvider(),
                            scanUseCase = scanUseCase,
                            videoDurationMs = videoDurationMsProvider()
                        )
                        if (!shouldApply()) return@launch
                        withContext(Dispatchers.Main.immediate) {
                            onPartialUpdate(uiUpdate)
                        }
                    }
                    partialApplyJobs += scheduledJob
                }
            )
        }
    }
    // Waits for every scheduled partial job. Without this, a late partial could land on the main
    // thread after the caller has applied the final result, and overwrite it.
    partialApplyJobs.joinAll()
    return result
}

/**
 * True only when this request is still the latest and the selected video equals the target. A null
 * selection is never equal, so it gives false.
 */
internal fun isActiveAnalysisRequest(
    requestId: Long,
    currentScanRequestId: Long,
    selectedVideo: Uri?,
    targetUri: Uri
): Boolean {
    return isActiveAnalysisRequestState(
        requestId = requestId,
        currentScanRequestId = currentScanRequestId,
        selectedVideoMatchesTarget = selectedVideo == targetUri
    )
}

/**
 * The same check as a plain boolean test, with the Uri comparison already done.
 */
internal fun isActiveAnalysisRequestState(
    requestId: Long,
    currentScanRequestId: Long,
    selectedVideoMatchesTarget: Boolean
): Boolean {
    return requestId == currentScanRequestId && selectedVideoMatchesTarget
}

/**
 * Returns a closure that reads the current request id and source each time it is called. Its
 * answer reflects the state at call time, not at creation. runFirstPassStreamingAnalysis accepts a
 * closure of this shape as shouldApply.
 */
internal fun buildAnalysisRequestValidator(
    requestId: Long,
    currentScanRequestIdProvider: () -> Long,
    analysisSourceProvider: () -> Uri?,
    targetUri: Uri
): () -> Boolean {
    return {
        isActiveAnalysisRequest(
            requestId = requestId,
            currentScanRequestId = currentScanRequestIdProvider(),
            selectedVideo = analysisSourceProvider(),
            targetUri = targetUri
        )
    }
}

internal fun updateClipSelectionById(
    clips: MutableList<CandidateClip>,
    clipId: String,
    checked: Boolean
) {
    // Only the first clip with this id changes. An unknown id leaves the list untouched.
    val index = clips.indexOfFirst { it.id == clipId }
    if (index >= 0) {
        clips[index] = clips[index].copy(selected = checked)
    }
}

/**
 * Turns a near-miss into a selected, user-promoted primary clip. It records the id once and merges
 * the copy into the primary list with mergePromotedClip. It then removes the clip from the
 * near-miss list by its id, and returns the copy built here.
 */
internal fun promoteNearMissToPrimary(
    clips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    promotedNearMissIds: MutableList<String>,
    clip: CandidateClip
): CandidateClip {
    val promotedClip = clip.copy(
        selected = true,
        userPromoted = true,
        section = ClipSection.PRIMARY
    )
    // The duplicate check keeps each id once. applyClipResultState and applyTemplateResultState
    // read this set to lift the clip into primary again on later re-applies.
    if (clip.id !in promotedNearMissIds) {
        promotedNearMissIds.add(clip.id)
    }
    // mergePromotedClip leaves out the copy if a likely-same clip already exists, and gives it a
    // new id if its id is taken.
    replaceMutableList(clips, mergePromotedClip(clips.toList(), promotedClip))
    nearMissClips.removeAll { it.id == clip.id }
    return promotedClip
}

/**
 * Choosing the current template again does nothing. A new template is always persisted, but it is
 * applied only when a video is selected and base clips exist. The returned value is the template
 * the caller should keep.
 */
internal fun handleTemplateSelectionChange(
    newTemplate: Template,
    currentTemplate: Template,
    selectedVideo: Uri?,
    hasBaseAnalyzedClips: Boolean,
    persistTemplate: (Template) -> Unit,
    applyTemplateToCurrentBase: (Template) -> Unit
): Template {
    if (newTemplate == currentTemplate) {
        return currentTemplate
    }
    persistTemplate(newTemplate)
    if (selectedVideo != null && hasBaseAnalyzedClips) {
        applyTemplateToCurrentBase(newTemplate)
    }
    return newTemplate
}

internal fun finalizeAnalysisResultIfActive(
    isActiveRequest: Boolean,
    result: List<CandidateClip>,
    updateBaseAnalyzedClips: (List<CandidateClip>) -> Unit,
    applyTemplateToCurrentBase: () -> Unit
) {
    // Results from a request that is no longer active are dropped.
    if (!isActiveRequest) return
    // The base is stored before the template is applied, because the apply callback takes no list
    // and works from the current base.
    updateBaseAnalyzedClips(result)
    applyTemplateToCurrentBase()
}

internal fun cleanupAnalysisProgressIfLatestRequest(
    requestId: Long,
    currentScanRequestId: Long,
    onScanningChange: (Boolean) -> Unit,
    clearTimelineScanSegments: () -> Unit
) {
    // Only the latest request may switch scanning off. An older run that finishes late therefore
    // cannot end a newer scan's progress state.
    if (requestId != currentScanRequestId) return
    onScanningChange(false)
    clearTimelineScanSegments()
}

/**
 * Makes target equal to source without swapping instances. Worked example: target size 5 and
 * source size 3 overwrite indices 0 to 2, then remove 4 and 3. Target size 2 and source size 4
 * overwrite 0 and 1, then append source items 2 and 3.
 */
internal fun <T> replaceMutableList(
    target: MutableList<T>,
    source: List<T>
) {
    val common = minOf(target.size, source.size)
    for (i in 0 until common) {
        target[i] = source[i]
    }
    if (target.size > source.size) {
        // Elements are removed from the end backwards, so each removal leaves the remaining
        // indices unchanged.
        for (i in target.lastIndex downTo source.size) {
            target.removeAt(i)
        }
    } else if (source.size > target.size) {
        for (i in target.size until source.size) {
            target.add(source[i])
        }
    }
}

internal fun applyClipResultToMutableState(
    currentClips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    result: List<CandidateClip>,
    promotedNearMissIds: Set<String>,
    activeClipId: String?,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    allowShrink: Boolean = true,
    onNearMissOverlap: ((Int) -> Unit)? = null
): String? {
    // All of the merge logic is in the pure applyClipResultState; this wrapper only writes the
    // result into the caller's lists.
    val appliedState = applyClipResultState(
        currentClips = currentClips,
        result = result,
        promotedNearMissIds = promotedNearMissIds,
        activeClipId = activeClipId,
        mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
        allowShrink = allowShrink
    )
    replaceMutableList(currentClips, appliedState.clips)
    // The near-miss list is cleared and refilled, not replaced element by element.
    nearMissClips.clear()
    nearMissClips.addAll(appliedState.nearMissClips)
    // The overlap callback fires only when at least one near-miss id also appears in the primary
    // list.
    if (appliedState.overlappedNearMissCount > 0) {
        onNearMissOverlap?.invoke(appliedState.overlappedNearMissCount)
    }
    // The caller must store the returned active clip id, because the merge may have changed it.
    return appliedState.activeClipId
}

/**
 * Writes applyTemplateResultState's output into the caller's lists with the same pattern as
 * applyClipResultToMutableState. It returns the whole state so the caller also gets the resolved
 * active and focus ids.
 */
internal fun applyTemplateResultToMutableState(
    currentClips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    result: List<CandidateClip>,
    promotedNearMissIds: Set<String>,
    activeClipId: String?,
    timelineFocusClipId: String?,
    playMode: PlayMode,
    currentPositionMs: Long,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    onNearMissOverlap: ((Int) -> Unit)? = null
): TemplateAppliedClipState {
    val appliedState = applyTemplateResultState(
        currentClips = currentClips,
        currentNearMissClips = nearMissClips,
        result = result,
        promotedNearMissIds = promotedNearMissIds,
        activeClipId = activeClipId,
        timelineFocusClipId = timelineFocusClipId,
        playMode = playMode,
        currentPositionMs = currentPositionMs,
        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase
    )
    replaceMutableList(currentClips, appliedState.clips)
    nearMissClips.clear()
    nearMissClips.addAll(appliedState.nearMissClips)
    if (appliedState.overlappedNearMissCount > 0) {
        onNearMissOverlap?.invoke(appliedState.overlappedNearMissCount)
    }
    return appliedState
}

/**
 * Applies the currently selected template to a partial scan result and packages everything the UI
 * needs for one progress step. The untemplated clips are kept as the base.
 */
internal fun buildAnalysisPartialUiUpdate(
    partialClips: List<CandidateClip>,
    partialProgress: Float,
    partialDiagnostics: ClipRecallEngine.PipelineDiagnostics,
    partialSubstage: AnalysisSubstage?,
    selectedTemplate: Template,
    scanUseCase: ScanVideoUseCase,
    videoDurationMs: Long
): AnalysisPartialUiUpdate {
    val templatedPartial = scanUseCase.applyTemplate(
        candidates = partialClips,
        template = selectedTemplate
    )
    // The reference is the largest of the video duration and the latest clip end, and never less
    // than 1. Division stays defined even while the duration is still 0. Example: duration 0 and a
    // latest end of 42000 give 42000, so that clip ends at ratio 1.
    val durationRef = maxOf(
        videoDurationMs,
        templatedPartial.maxOfOrNull { it.endMs } ?: 1L,
        partialClips.maxOfOrNull { it.endMs } ?: 1L
    ).coerceAtLeast(1L)
    val scanSegments = buildSamplePointSegments(partialDiagnostics.primarySampleRatios, 0.0018f)
    val timelineSegments = buildTimelineSegments(templatedPartial, durationRef)
    // templateApplied is false only for NEUTRAL, aiApplied is always true, and both counts cover
    // clips with a non-zero bonus.
    val diagnostics = partialDiagnostics.copy(
        templateApplied = selectedTemplate != Template.NEUTRAL,
        templateAdjustedCount = templatedPartial.count { it.templateBonus != 0 },
        aiApplied = true,
        aiAdjustedCount = templatedPartial.count { it.aiBonus != 0 },
        finalCandidateCount = templatedPartial.size
    )
    return AnalysisPartialUiUpdate(
        baseAnalyzedClips = partialClips,
        templatedPartial = templatedPartial,
        scanSegments = scanSegments,
        timelineSegments = timelineSegments,
        diagnostics = diagnostics,
        progress = partialProgress.coerceIn(0f, 1f),
        substage = partialSubstage
    )
}

/**
 * Turns sample positions (0 to 1) into short marker segments. Each ratio is clamped, duplicates
 * are dropped and the rest sorted, then each is widened by half the width on each side and clamped
 * again. The width has a floor of 0.0006. Example: width 0.0018 maps 0.5 to (0.4991, 0.5009) and 0
 * to (0, 0.0009).
 */
internal fun buildSamplePointSegments(
    ratios: List<Float>,
    pointWidth: Float
): List<Pair<Float, Float>> {
    if (ratios.isEmpty()) return emptyList()
    val halfWidth = pointWidth.coerceAtLeast(0.0006f) / 2f
    return ratios
        .map { it.coerceIn(0f, 1f) }
        .distinct()
        .sorted()
        .map { ratio ->
            val start = (ratio - halfWidth).coerceIn(0f, 1f)
            val end = (ratio + halfWidth).coerceIn(0f, 1f)
            start to end
        }
}

/**
 * Works like buildAnalysisPartialUiUpdate for a full base list. Partial clip ends play no part in
 * the reference duration. Null diagnostics stay null.
 */
internal fun buildTemplateApplyUiUpdate(
    baseAnalyzedClips: List<CandidateClip>,
    template: Template,
    scanUseCase: ScanVideoUseCase,
    videoDurationMs: Long,
    currentDiagnostics: ClipRecallEngine.PipelineDiagnostics?
): TemplateApplyUiUpdate {
    val templated = scanUseCase.applyTemplate(
        candidates = baseAnalyzedClips,
        template = template
    )
    val durationRef = maxOf(videoDurationMs, templated.maxOfOrNull { it.endMs } ?: 1L).coerceAtLeast(1L)
    val timelineSegments = buildTimelineSegments(templated, durationRef)
    val diagnostics = currentDiagnostics?.copy(
        templateApplied = template != Template.NEUTRAL,
        templateAdjustedCount = templated.count { it.templateBonus != 0 },
        aiApplied = true,
        aiAdjustedCount = templated.count { it.aiBonus != 0 },
        finalCandidateCount = templated.size
    )
    return TemplateApplyUiUpdate(
        templated = templated,
        timelineSegments = timelineSegments,
        diagnostics = diagnostics
    )
}

/**
 * If every clip with this reason is already selected, all of them are deselected; otherwise all
 * are selected. Example: with 2 of 3 selected, all 3 become selected. When no clip has the reason,
 * the same list instance is returned unchanged.
 */
internal fun toggleReasonGroupSelection(
    clips: List<CandidateClip>,
    reason: String
): List<CandidateClip> {
    val indices = clips.withIndex().filter { it.value.reason == reason }.map { it.index }
    if (indices.isEmpty()) return clips
    val allSelected = indices.all { clips[it].selected }
    return clips.toMutableList().also { list ->
        indices.forEach { i ->
            list[i] = list[i].copy(selected = !allSelected)
        }
    }
}

internal fun isReasonGroupFullySelected(
    clips: List<CandidateClip>,
    reason: String
): Boolean {
    val candidates = clips.filter { it.reason == reason }
    // An empty group counts as not fully selected. Without this guard, all() on an empty list
    // would return true.
    if (candidates.isEmpty()) return false
    return candidates.all { it.selected }
}

internal fun toggleAllClipSelection(
    clips: List<CandidateClip>,
    checked: Boolean
): List<CandidateClip> {
    return clips.map { it.copy(selected = checked) }
}

/**
 * Splits the scored result into tiers and lifts near-misses whose ids were promoted into primary.
 * It merges overlapping primary clips, keeps the first occurrence of each id and sorts by start.
 * The use case then reconciles that list with the clips already shown and picks the active id. The
 * near-miss list keeps what was neither promoted nor ended up in primary.
 */
internal fun applyClipResultState(
    currentClips: List<CandidateClip>,
    result: List<CandidateClip>,
    promotedNearMissIds: Set<String>,
    activeClipId: String?,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    allowShrink: Boolean = true
): AppliedClipState {
    val nearMiss = deriveNearMissCandidates(result)
    val promotedNearMiss = nearMiss
        .filter { it.id in promotedNearMissIds }
        .map {
            it.copy(
                selected = true,
                userPromoted = true,
                section = ClipSection.PRIMARY
            )
        }
    val nextPrimary = mergeOverlappingClipsUseCase.run(
        derivePrimaryCandidates(result, nearMiss) + promotedNearMiss
    ).distinctBy { it.id }.sortedBy { it.startMs }
    val mergeResult = mergeCandidateClipsUseCase.run(
        current = currentClips,
        incoming = nextPrimary,
        activeClipId = activeClipId
    )
    // When shrinking is off, earlier clips with no likely-same match in the new list are kept. The
    // primary list therefore does not lose entries between updates.
    val mergedPrimary = if (allowShrink) {
        mergeResult.clips
    } else {
        stabilizePrimaryClips(
            current = currentClips,
            incoming = mergeResult.clips
        )
    }
    val primaryIds = mergedPrimary.map { it.id }.toSet()
    val nextNearMiss = nearMiss
        .filterNot { it.id in promotedNearMissIds }
        .filterNot { it.id in primaryIds }
        .map { it.copy(section = ClipSection.NEAR_MISS) }
    return AppliedClipState(
        clips = mergedPrimary,
        nearMissClips = nextNearMiss,
        activeClipId = mergeResult.activeClipId,
        overlappedNearMissCount = nearMiss.count { it.id in primaryIds }
    )
}

/**
 * Reapplies a template without the candidate merge use case. Selection flags are carried over by
 * clip id, near-misses always come back unselected, and the active and timeline-focus ids are
 * resolved against the new lists.
 */
internal fun applyTemplateResultState(
    currentClips: List<CandidateClip>,
    currentNearMissClips: List<CandidateClip>,
    result: List<CandidateClip>,
    promotedNearMissIds: Set<String>,
    activeClipId: String?,
    timelineFocusClipId: String?,
    playMode: PlayMode,
    currentPositionMs: Long,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase
): TemplateAppliedClipState {
    // Prior selection is read from both primary and near-miss clips, and the stored value
    // overrides the new one. Example: a clip that was an unselected near-miss and now reaches
    // primary stays unselected, and a promoted clip keeps its earlier flag.
    val selectedById = (currentClips + currentNearMissClips).associate { it.id to it.selected }
    val nearMiss = deriveNearMissCandidates(result)
    val promotedNearMiss = nearMiss
        .filter { it.id in promotedNearMissIds }
        .map {
            it.copy(
                selected = true,
                userPromoted = true,
                section = ClipSection.PRIMARY
            )
        }
    val templatedPrimary = mergeOverlappingClipsUseCase.run(
        derivePrimaryCandidates(result, nearMiss) + promotedNearMiss
    )
        .distinctBy { it.id }
        .sortedBy { it.startMs }
        .map { clip ->
            clip.copy(
                selected = selectedById[clip.id] ?: clip.selected,
                section = ClipSection.PRIMARY
            )
        }
    val primaryIds = templatedPrimary.map { it.id }.toSet()
    val templatedNearMiss = nearMiss
        .filterNot { it.id in promotedNearMissIds }
        .filterNot { it.id in primaryIds }
        .map {
            it.copy(
                selected = false,
                section = ClipSection.NEAR_MISS
            )
        }
    var nextActiveClipId = activeClipId
    val playableClips = templatedPrimary + templatedNearMiss
    // In CLIP mode a playable id is always chosen while any clip exists. In other modes the old id
    // is kept only if that clip is still present, and is otherwise cleared.
    if (playMode == PlayMode.CLIP) {
        nextActiveClipId = resolvePlayableClipIdentity(
            preferredClipId = activeClipId,
            playableClips = playableClips,
            currentPositionMs = currentPositionMs
        )
    } else if (activeClipId != null && playableClips.none { it.id == activeClipId }) {
        nextActiveClipId = null
    }
    // Focus is limited to primary clips. It tries the earlier focus, then the active id, then the
    // clip under the playhead, then the first primary clip.
    var nextTimelineFocusClipId = resolveTimelineFocusIdentity(
        preferredClipId = timelineFocusClipId,
        primaryClips = templatedPrimary,
        fallbackClipId = nextActiveClipId,
        currentPositionMs = currentPositionMs
    )
    return TemplateAppliedClipState(
        clips = templatedPrimary,
        nearMissClips = templatedNearMiss,
        activeClipId = nextActiveClipId,
        timelineFocusClipId = nextTimelineFocusClipId,
        overlappedNearMissCount = nearMiss.count { it.id in primaryIds }
    )
}

/**
 * Keeps the preferred id if it is still playable, else takes the first clip whose inclusive range
 * contains the position, else the first clip. Example: with the preferred id gone, position 5000
 * and clips 1000..3000 and 4000..6000, the second is chosen. The result is null only when the list
 * is empty.
 */
private fun resolvePlayableClipIdentity(
    preferredClipId: String?,
    playableClips: List<CandidateClip>,
    currentPositionMs: Long
): String? {
    preferredClipId
        ?.takeIf { candidateId -> playableClips.any { it.id == candidateId } }
        ?.let { return it }
    val containingClip = playableClips.firstOrNull { currentPositionMs in it.startMs..it.endMs }
    return containingClip?.id ?: playableClips.firstOrNull()?.id
}

/**
 * Same fallback order as resolvePlayableClipIdentity, with a second preferred id tried before the
 * position lookup.
 */
private fun resolveTimelineFocusIdentity(
    preferredClipId: String?,
    primaryClips: List<CandidateClip>,
    fallbackClipId: String?,
    currentPositionMs: Long
): String? {
    preferredClipId?.takeIf { candidateId -> primaryClips.any { it.id == candidateId } }?.let {
        return it
    }
    fallbackClipId?.takeIf { candidateId -> primaryClips.any { it.id == candidateId } }?.let {
        return it
    }
    val containingClip = primaryClips.firstOrNull { currentPositionMs in it.startMs..it.endMs }
    return containingClip?.id ?: primaryClips.firstOrNull()?.id
}

/**
 * Adds back each current clip that has no likely-same match in incoming. Duplicate ids keep the
 * incoming version because incoming comes first. An empty incoming list returns all current clips,
 * sorted.
 */
private fun stabilizePrimaryClips(
    current: List<CandidateClip>,
    incoming: List<CandidateClip>
): List<CandidateClip> {
    if (incoming.isEmpty()) return current.sortedBy { it.startMs }
    val combined = incoming.toMutableList()
    current.forEach { oldClip ->
        val covered = combined.any { newClip -> areLikelySameClip(newClip, oldClip) }
        if (!covered) {
            combined += oldClip
        }
    }
    return combined
        .distinctBy { it.id }
        .sortedBy { it.startMs }
}

/**
 * Uses the same tier split as applyClipResultState but without promotions or merges, so the
 * timeline shows the raw scoring of these candidates.
 */
internal fun buildTimelineSegments(
    candidates: List<CandidateClip>,
    durationRef: Long
): TimelineSegmentSet {
    val nearMiss = deriveNearMissCandidates(candidates)
    val finalClips = derivePrimaryCandidates(candidates, nearMiss)
    return TimelineSegmentSet(
        nearMissSegments = buildClipSegments(nearMiss, durationRef),
        selectedSegments = buildClipSegments(finalClips, durationRef)
    )
}

/**
 * Converts millisecond ranges into ratios of the reference duration and skips near-duplicates.
 * Example: a reference of 60000 turns a 6000..12000 clip into (0.1, 0.2).
 */
internal fun buildClipSegments(
    clips: List<CandidateClip>,
    durationRef: Long,
    minGap: Float = 0.01f
): List<Pair<Float, Float>> {
    val total = durationRef.coerceAtLeast(1L).toFloat()
    val out = mutableListOf<Pair<Float, Float>>()
    clips.forEach { clip ->
        upsertSegment(
            list = out,
            startRatio = clip.startMs / total,
            endRatio = clip.endMs / total,
            minGap = minGap
        )
    }
    return out
}

/**
 * Spreads up to maxBands bands evenly over the part of the bar up to progress. Example: count 4
 * with progress 0.8 centers the bands at 0.1, 0.3, 0.5 and 0.7, each bandWidth wide and clamped to
 * 0..1. A progress of 0 stacks every band at 0.
 */
internal fun buildProgressBands(
    count: Int,
    progress: Float,
    maxBands: Int,
    bandWidth: Float
): List<Pair<Float, Float>> {
    val safeCount = count.coerceAtLeast(0).coerceAtMost(maxBands)
    if (safeCount == 0) return emptyList()
    val limit = progress.coerceIn(0f, 1f)
    return buildList(safeCount) {
        for (i in 0 until safeCount) {
            val center = ((i + 0.5f) / safeCount) * limit
            val start = (center - bandWidth / 2f).coerceIn(0f, 1f)
            val end = (center + bandWidth / 2f).coerceIn(0f, 1f)
            add(start to end)
        }
    }
}

/**
 * Only ever appends. Endpoints are clamped and a reversed pair is swapped. The segment is skipped
 * when an existing one has both ends strictly closer than minGap. Example: with (0.100, 0.200)
 * present, (0.105, 0.208) is skipped, but (0.12, 0.2) is added because 0.02 is not under 0.01.
 */
internal fun upsertSegment(
    list: MutableList<Pair<Float, Float>>,
    startRatio: Float,
    endRatio: Float,
    minGap: Float = 0.01f
) {
    val start = startRatio.coerceIn(0f, 1f)
    val end = endRatio.coerceIn(0f, 1f)
    val normalizedStart = minOf(start, end)
    val normalizedEnd = maxOf(start, end)
    val exists = list.any { seg ->
        abs(seg.first - normalizedStart) < minGap && abs(seg.second - normalizedEnd) < minGap
    }
    if (!exists) list += (normalizedStart to normalizedEnd)
}

/**
 * The thresholds move with the top score. A top score of 90 gives primary 72 and near-miss 60, so
 * the tier is 60 to 71. A top score of 70 gives 65 and 53. When nothing falls in the tier, a few
 * of the lowest-scored clips are set aside instead.
 */
internal fun deriveNearMissCandidates(candidates: List<CandidateClip>): List<CandidateClip> {
    val sorted = candidates.sortedByDescending { it.score }
    if (sorted.isEmpty()) return emptyList()
    val topScore = sorted.first().score
    val primaryThreshold = maxOf(65, topScore - 18)
    val nearMissThreshold = maxOf(50, primaryThreshold - 12)
    val tiered = sorted.filter { it.score in nearMissThreshold until primaryThreshold }
    if (tiered.isNotEmpty()) return tiered

    // No clip falls in the near-miss tier: reserve the lowest-scored few instead.
    val fallbackReserve = when {
        sorted.size >= 10 -> 3
        sorted.size >= 6 -> 2
        sorted.size >= 4 -> 1
        else -> 0
    }
    // Fewer than 4 candidates set nothing aside.
    if (fallbackReserve == 0) return emptyList()
    // Example: with 10 clips, the first 7 in score order are skipped and the lowest 3 kept,
    // leaving out any that tie the top score. These picks may score above the primary threshold;
    // derivePrimaryCandidates leaves them out because of their near-miss ids.
    return sorted
        .drop((sorted.size - fallbackReserve).coerceAtLeast(1))
        .filter { it.score < topScore }
}

/**
 * Callers pass the same candidates they gave deriveNearMissCandidates. The result is sorted by
 * descending score.
 */
internal fun derivePrimaryCandidates(
    candidates: List<CandidateClip>,
    nearMiss: List<CandidateClip>
): List<CandidateClip> {
    val sorted = candidates.sortedByDescending { it.score }
    if (sorted.isEmpty()) return emptyList()
    val topScore = sorted.first().score
    val primaryThreshold = maxOf(65, topScore - 18)
    val nearMissIds = nearMiss.map { it.id }.toSet()
    val primary = sorted
        .filter { it.score >= primaryThreshold }
        .filterNot { it.id in nearMissIds }
    if (primary.isNotEmpty()) return primary
    // If nothing qualifies, the top clip is used alone unless it is itself a near-miss. Example: a
    // top score of 60 gives thresholds 65 and 53, that clip lands in the near-miss tier, and this
    // returns empty.
    return sorted.take(1).filterNot { it.id in nearMissIds }
}

/**
 * A promoted clip that likely matches an existing one is not added; the current list comes back
 * sorted by start. Otherwise the clip gets a free id if needed and is inserted in start order.
 */
internal fun mergePromotedClip(
    current: List<CandidateClip>,
    promoted: CandidateClip
): List<CandidateClip> {
    if (current.any { areLikelySameClip(it, promoted) }) {
        return current.sortedBy { it.startMs }
    }
    val uniqueId = ensureUniqueClipId(current.map { it.id }.toSet(), promoted.id)
    val spacedClip = if (uniqueId != promoted.id) {
        promoted.copy(id = uniqueId)
    } else {
        promoted
    }
    return (current + spacedClip).sortedBy { it.startMs }
}

/**
 * Ids are ignored. Two clips match when the reason is equal and both endpoints lie within 1200 ms,
 * inclusive. Example: 10000..15000 and 11200..16100 match, with differences of 1200 and 1100.
 */
internal fun areLikelySameClip(a: CandidateClip, b: CandidateClip): Boolean {
    val sameReason = a.reason == b.reason
    val sameIntervalStart = abs(a.startMs - b.startMs) <= 1_200L
    val sameIntervalEnd = abs(a.endMs - b.endMs) <= 1_200L
    return sameReason && sameIntervalStart && sameIntervalEnd
}

/**
 * A blank or taken id is replaced by the first "clip-extra-N" not yet used, counting from 1. The
 * loop always ends because the set of used ids is finite.
 */
internal fun ensureUniqueClipId(usedIds: Set<String>, preferredId: String): String {
    if (preferredId.isNotBlank() && preferredId !in usedIds) return preferredId
    var index = 1
    while (true) {
        val candidate = "clip-extra-$index"
        if (candidate !in usedIds) return candidate
        index++
    }
}
