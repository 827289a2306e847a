/*
 * Builds one UI update from a copy of the base clips, the template, the video length and the
 * current diagnostics. It then writes the parts of that update into the screen state in order:
 * timeline segments first, then clips and near-misses through the shared merge, then the ids and
 * diagnostics.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.processing.applyTemplateResultToMutableState
import com.ixrotra.actionmoments.processing.buildTemplateApplyUiUpdate
import com.ixrotra.actionmoments.processing.replaceMutableList

/**
 * Re-ranks the clips of the last scan under [selectedTemplate] without scanning again: the
 * candidate and near-miss lists, the timeline's near-miss and selected segments and the playback
 * focus are rebuilt from the base clips.
 */
internal fun applyTemplateToCurrentBase(
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    clips: SnapshotStateList<CandidateClip>,
    scanUseCase: ScanVideoUseCase,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    activeClipIdState: MutableState<String?>,
    videoDurationMsState: MutableLongState,
    scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    timelineFocusClipIdState: MutableState<String?>,
    playModeState: MutableState<PlayMode>,
    currentPositionMsState: MutableLongState,
    nearMissExpandedState: MutableState<Boolean>,
    selectedTemplate: PreferenceTemplateEngine.Template,
) {
    // All inputs are read once here, so the writes below do not feed back into this update.
    val uiUpdate = buildTemplateApplyUiUpdate(
        baseAnalyzedClips = baseAnalyzedClips.toList(),
        template = selectedTemplate,
        scanUseCase = scanUseCase,
        videoDurationMs = videoDurationMsState.longValue,
        currentDiagnostics = scanDiagnosticsState.value
    )
    // Both segment lists are refilled from the update before the clip lists change.
    replaceMutableList(timelineNearMissSegments, uiUpdate.timelineSegments.nearMissSegments)
    replaceMutableList(timelineSelectedSegments, uiUpdate.timelineSegments.selectedSegments)
    // The merge takes the promoted ids as a set copy, plus the current active clip, focus, play
    // mode and position, and returns the ids to use after the lists change.
    val applied = applyTemplateResultToMutableState(
        currentClips = clips,
        nearMissClips = nearMissClips,
        result = uiUpdate.templated,
        promotedNearMissIds = promotedNearMissIds.toSet(),
        activeClipId = activeClipIdState.value,
        timelineFocusClipId = timelineFocusClipIdState.value,
        playMode = playModeState.value,
        currentPositionMs = currentPositionMsState.longValue,
        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
        onNearMissOverlap = TemplateClipOverlapLogger
    )
    // Both ids come only from the merge result, which may differ from the ones passed in.
    activeClipIdState.value = applied.activeClipId
    timelineFocusClipIdState.value = applied.timelineFocusClipId
    // Null diagnostics keep the current ones instead of clearing them.
    uiUpdate.diagnostics?.let { scanDiagnosticsState.value = it }
    // An emptied near-miss list has nothing to show expanded.
    if (nearMissClips.isEmpty()) nearMissExpandedState.value = false
}
