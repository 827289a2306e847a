/*
 * A no-argument callback that forwards its captured clip lists, timeline segments, merge use case
 * and playback states to applyTemplateToCurrentBase, together with the template currently
 * selected. The action holds no state of its own. Every list and state it passes is the shared
 * instance, so whatever applyTemplateToCurrentBase writes appears directly in the UI state.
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

import kotlin.Pair

// Re-applies the selected template onto the base analyzed clips.
internal class ApplyTemplateToCurrentBaseAction(
    private val selectedTemplateState: MutableState<PreferenceTemplateEngine.Template>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val scanUseCase: ScanVideoUseCase,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val activeClipIdState: MutableState<String?>,
    private val videoDurationMsState: MutableLongState,
    private val scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val timelineFocusClipIdState: MutableState<String?>,
    private val playModeState: MutableState<PlayMode>,
    private val currentPositionMsState: MutableLongState,
    private val nearMissExpandedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * The template is read from selectedTemplateState on each invocation, not when the action is
     * built. A template chosen after construction is therefore the one applied.
     */
    override fun invoke() {
        // baseAnalyzedClips and clips are passed as separate lists, and the template result is
        // handed over together with the near-miss, timeline and playback states.
        applyTemplateToCurrentBase(
            baseAnalyzedClips = baseAnalyzedClips,
            clips = clips,
            scanUseCase = scanUseCase,
            timelineNearMissSegments = timelineNearMissSegments,
            timelineSelectedSegments = timelineSelectedSegments,
            nearMissClips = nearMissClips,
            promotedNearMissIds = promotedNearMissIds,
            mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
            activeClipIdState = activeClipIdState,
            videoDurationMsState = videoDurationMsState,
            scanDiagnosticsState = scanDiagnosticsState,
            timelineFocusClipIdState = timelineFocusClipIdState,
            playModeState = playModeState,
            currentPositionMsState = currentPositionMsState,
            nearMissExpandedState = nearMissExpandedState,
            selectedTemplate = getSelectedTemplate(selectedTemplateState)
        )
    }
}
