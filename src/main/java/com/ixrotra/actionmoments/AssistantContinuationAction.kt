/*
 * Resumes a pending assistant request by advancing its pending state one step and running the
 * workflow that the step calls for. The class holds references to the screen's shared Compose
 * state, player, preferences and use cases, and passes them on unchanged to the top-level helpers
 * it calls. Each invocation first stores the next pending state and only then dispatches. The
 * helpers receive the same assistantPendingState holder and the result-message and last-export
 * holders, so they can report their outcome through them.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AssistantPendingContinuationCommand
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.processing.clearAssistantPendingState
import com.ixrotra.actionmoments.processing.continueAssistantPendingState

import kotlinx.coroutines.CoroutineScope

/**
 * Used as a plain callback; each invoke() advances the pending state once, so calling it twice
 * resumes twice.
 */
internal class AssistantContinuationAction(
    private val assistantPendingState: MutableState<AssistantPendingState?>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val selectedVideo: MutableState<Uri?>,
    private val videoDurationMs: MutableLongState,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val assistantLastResultMessage: MutableState<String?>,
    private val assistantLastExportedClipCount: MutableIntState,
    private val assistantLastExportedDurationMs: MutableLongState,
    private val assistantLastExportedUris: MutableState<List<Uri>>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    private val prefs: SharedPreferences,
    private val scanUseCase: ScanVideoUseCase,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val activeClipId: MutableState<String?>,
    private val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val timelineFocusClipId: MutableState<String?>,
    private val playMode: MutableState<PlayMode>,
    private val currentPositionMs: MutableLongState,
    private val nearMissExpanded: MutableState<Boolean>,
    private val exportUseCase: ExportSelectionUseCase,
    private val isBasicDenoiseEnabled: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val exporting: MutableState<Boolean>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>
) : () -> Unit {
    override fun invoke() {
        // A null pending state is replaced by clearAssistantPendingState() before continuing, so
        // continueAssistantPendingState always receives a non-null state.
        val continuation = continueAssistantPendingState(assistantPendingState.value ?: clearAssistantPendingState())
        // The next state is stored before any workflow starts, so a value a helper writes
        // synchronously into assistantPendingState is not overwritten afterwards.
        assistantPendingState.value = continuation.nextState
        // Only three commands start work here; any other command falls through to else, and the
        // state advance above is its only effect.
        when (continuation.command) {
            // Exports the photo group from the current clips, with the download coordinator and
            // selected video passed along for the export.
            AssistantPendingContinuationCommand.APPLY_PHOTO_GROUP_EXPORT -> {
                exportAssistantPhotoGroup(
                    clips = clips,
                    activity = activity,
                    scope = scope,
                    selectedVideo = selectedVideo,
                    videoDurationMs = videoDurationMs,
                    downloadCoordinator = downloadCoordinator,
                    assistantPendingState = assistantPendingState,
                    assistantLastResultMessage = assistantLastResultMessage,
                    assistantLastExportedClipCount = assistantLastExportedClipCount,
                    assistantLastExportedDurationMs = assistantLastExportedDurationMs,
                    assistantLastExportedUris = assistantLastExportedUris
                )
            }
            // Two steps in fixed order: the trailer selection runs against the analysed clips,
            // template, scan and timeline state, and then the export is launched.
            AssistantPendingContinuationCommand.APPLY_HIGHLIGHT_TRAILER_AND_EXPORT -> {
                applyHighlightTrailerSelection(
                    clips = clips,
                    activity = activity,
                    baseAnalyzedClips = baseAnalyzedClips,
                    selectedTemplate = selectedTemplate,
                    selectedVideo = selectedVideo,
                    prefs = prefs,
                    scanUseCase = scanUseCase,
                    timelineNearMissSegments = timelineNearMissSegments,
                    timelineSelectedSegments = timelineSelectedSegments,
                    nearMissClips = nearMissClips,
                    promotedNearMissIds = promotedNearMissIds,
                    mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                    activeClipId = activeClipId,
                    videoDurationMs = videoDurationMs,
                    scanDiagnostics = scanDiagnostics,
                    timelineFocusClipId = timelineFocusClipId,
                    playMode = playMode,
                    currentPositionMs = currentPositionMs,
                    nearMissExpanded = nearMissExpanded,
                    assistantPendingState = assistantPendingState,
                    assistantLastResultMessage = assistantLastResultMessage,
                    assistantLastExportedClipCount = assistantLastExportedClipCount,
                    assistantLastExportedDurationMs = assistantLastExportedDurationMs,
                    assistantLastExportedUris = assistantLastExportedUris
                )
                // Receives the same clips list the selection step just received, so the export
                // works from whatever that step leaves in it.
                launchExportSelectedWorkflow(
                    clips = clips,
                    selectedVideo = selectedVideo,
                    scope = scope,
                    downloadCoordinator = downloadCoordinator,
                    activity = activity,
                    exportUseCase = exportUseCase,
                    isBasicDenoiseEnabled = isBasicDenoiseEnabled,
                    player = player,
                    exporting = exporting,
                    exportProgress = exportProgress,
                    assistantPendingState = assistantPendingState,
                    assistantLastResultMessage = assistantLastResultMessage,
                    assistantLastExportedClipCount = assistantLastExportedClipCount,
                    assistantLastExportedDurationMs = assistantLastExportedDurationMs,
                    assistantLastExportedUris = assistantLastExportedUris
                )
            }
            // Same export launch as above but without the selection step, and with
            // skipHeavyPreflightWarnings set to true, whereas the trailer branch keeps the
            // default.
            AssistantPendingContinuationCommand.EXPORT_PENDING_TEMPLATE -> {
                launchExportSelectedWorkflow(
                    clips = clips,
                    selectedVideo = selectedVideo,
                    scope = scope,
                    downloadCoordinator = downloadCoordinator,
                    activity = activity,
                    exportUseCase = exportUseCase,
                    isBasicDenoiseEnabled = isBasicDenoiseEnabled,
                    player = player,
                    exporting = exporting,
                    exportProgress = exportProgress,
                    assistantPendingState = assistantPendingState,
                    assistantLastResultMessage = assistantLastResultMessage,
                    assistantLastExportedClipCount = assistantLastExportedClipCount,
                    assistantLastExportedDurationMs = assistantLastExportedDurationMs,
                    assistantLastExportedUris = assistantLastExportedUris,
                    skipHeavyPreflightWarnings = true
                )
            }
            else -> Unit
        }
    }
}
