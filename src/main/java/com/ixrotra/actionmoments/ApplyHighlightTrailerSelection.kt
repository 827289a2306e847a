/*
 * Re-ranks the base clips under the fixed HIGHLIGHT template, then overwrites the clip list with
 * the trailer built from that ranking, and shows a toast when the trailer picks at least one clip.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.processing.buildHighlightTrailerSelection

/**
 * Turns the clips into a highlight trailer: they are ranked under the HIGHLIGHT template (made
 * the selected one), then only the trailer's picks stay selected, ready for export.
 */
internal fun applyHighlightTrailerSelection(
    clips: SnapshotStateList<CandidateClip>,
    activity: MainActivity,
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    selectedVideo: MutableState<Uri?>,
    prefs: SharedPreferences,
    scanUseCase: ScanVideoUseCase,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    activeClipId: MutableState<String?>,
    videoDurationMs: MutableLongState,
    scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    timelineFocusClipId: MutableState<String?>,
    playMode: MutableState<PlayMode>,
    currentPositionMs: MutableLongState,
    nearMissExpanded: MutableState<Boolean>,
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>
) {
    val template = PreferenceTemplateEngine.Template.HIGHLIGHT
    // The selection and the saved preference change before re-ranking, so the template shown
    // matches the ranking of the clips.
    selectedTemplate.value = template
    persistSelectedTemplate(prefs, template)
    // Rebuilds clips from the base list rather than from the current clips, so the trailer starts
    // from the HIGHLIGHT ranking.
    applyTemplateToCurrentBase(
        baseAnalyzedClips, clips, scanUseCase, timelineNearMissSegments, timelineSelectedSegments, nearMissClips,
        promotedNearMissIds, mergeOverlappingClipsUseCase, activeClipId, videoDurationMs, scanDiagnostics,
        timelineFocusClipId, playMode, currentPositionMs, nearMissExpanded, template
    )
    // A copy is passed, so the builder reads the ranked list while the loop below writes into
    // clips.
    val trailer = buildHighlightTrailerSelection(clips.toList())
    // Each trailer clip replaces the clip at the same index. The list is not cleared, so its order
    // follows the trailer, and any entries past the trailer's count stay as they were.
    trailer.clips.forEachIndexed { index, clip -> clips[index] = clip }
    // With nothing selected the list has still been rewritten, but no toast is shown.
    if (trailer.selectedCount > 0) {
        Toast.makeText(activity, R.string.assistant_lid_highlight_trailer_toast, Toast.LENGTH_SHORT).show()
    }
}
