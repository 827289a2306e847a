/*
 * Reacts to the user picking a preference template in the candidate workspace. Each call first
 * clears the assistant's action highlight and its last export outcome, then hands the pick to
 * handleTemplateSelectionChange together with two callbacks: one that saves a template to
 * SharedPreferences, and one that rebuilds the clip list, timeline segments, near-miss lists and
 * playback state from baseAnalyzedClips. The class holds no state of its own. Every constructor
 * argument is Compose state or a collaborator owned elsewhere, and each call changes that shared
 * state in place.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.processing.handleTemplateSelectionChange
import com.ixrotra.actionmoments.ui.AssistantActionHighlightEvent
import com.ixrotra.actionmoments.ui.AssistantLidAction
import com.ixrotra.actionmoments.ui.reduceAssistantActionHighlight

/**
 * Handles a template selection in the candidate workspace: clears the assistant highlight and
 * outcome state, then stores the template returned by [handleTemplateSelectionChange].
 */
internal class AppScreenCandidateWorkspaceCallbacks(
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val lastInvokedAssistantActionDelegate: MutableState<AssistantLidAction?>,
    private val assistantLastResultMessageDelegate: MutableState<String?>,
    private val assistantLastExportedClipCountDelegate: MutableIntState,
    private val assistantLastExportedDurationMsDelegate: MutableLongState,
    private val assistantLastExportedUrisDelegate: MutableState<List<Uri>>,
    private val selectedTemplateDelegate: MutableState<PreferenceTemplateEngine.Template>,
    private val selectedVideoDelegate: MutableState<Uri?>,
    private val prefs: SharedPreferences,
    private val clips: SnapshotStateList<CandidateClip>,
    private val scanUseCase: ScanVideoUseCase,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val activeClipIdDelegate: MutableState<String?>,
    private val videoDurationMsDelegate: MutableLongState,
    private val scanDiagnosticsDelegate: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val timelineFocusClipIdDelegate: MutableState<String?>,
    private val playModeDelegate: MutableState<PlayMode>,
    private val currentPositionMsDelegate: MutableLongState,
    private val nearMissExpandedDelegate: MutableState<Boolean>,
) : (PreferenceTemplateEngine.Template) -> Unit {
    // Implementing the function type lets an instance be passed directly wherever a (Template) ->
    // Unit callback is expected.
    override fun invoke(template: PreferenceTemplateEngine.Template) {
        // The highlight is set to whatever the reducer returns for the Clear event, rather than
        // being written directly, so clearing follows the same reducer rules as other highlight
        // changes.
        lastInvokedAssistantActionDelegate.setLastInvokedAssistantAction(
            reduceAssistantActionHighlight(AssistantActionHighlightEvent.Clear),
        )
        // The message delegate is the receiver, and the clip count, duration and URI delegates are
        // passed alongside it. This way the whole previous assistant outcome is reset in one step
        // before the template changes.
        assistantLastResultMessageDelegate.resetAssistantOutcomeState(
            assistantLastExportedClipCountDelegate = assistantLastExportedClipCountDelegate,
            assistantLastExportedDurationMsDelegate = assistantLastExportedDurationMsDelegate,
            assistantLastExportedUrisDelegate = assistantLastExportedUrisDelegate,
        )
        // The current template is read before the setter runs, so the handler sees both the old
        // and the new choice. The handler's return value becomes the selected template.
        // hasBaseAnalyzedClips is false while baseAnalyzedClips is empty, for example before any
        // scan has filled it. The handler decides whether either callback runs. The apply callback
        // rebuilds from its own argument next, not from template, so it uses whichever template
        // the handler passes to it.
        selectedTemplateDelegate.setSelectedTemplate(
            handleTemplateSelectionChange(
                newTemplate = template,
                currentTemplate = selectedTemplateDelegate.getSelectedTemplate(),
                selectedVideo = selectedVideoDelegate.getSelectedVideo(),
                hasBaseAnalyzedClips = baseAnalyzedClips.isNotEmpty(),
                persistTemplate = { persisted ->
                    persistSelectedTemplate(prefs = prefs, template = persisted)
                },
                applyTemplateToCurrentBase = { next ->
                    applyTemplateToCurrentBase(
                        baseAnalyzedClips = baseAnalyzedClips,
                        clips = clips,
                        scanUseCase = scanUseCase,
                        timelineNearMissSegments = timelineNearMissSegments,
                        timelineSelectedSegments = timelineSelectedSegments,
                        nearMissClips = nearMissClips,
                        promotedNearMissIds = promotedNearMissIds,
                        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                        activeClipIdState = activeClipIdDelegate,
                        videoDurationMsState = videoDurationMsDelegate,
                        scanDiagnosticsState = scanDiagnosticsDelegate,
                        timelineFocusClipIdState = timelineFocusClipIdDelegate,
                        playModeState = playModeDelegate,
                        currentPositionMsState = currentPositionMsDelegate,
                        nearMissExpandedState = nearMissExpandedDelegate,
                        selectedTemplate = next,
                    )
                },
            ),
        )
    }
}
