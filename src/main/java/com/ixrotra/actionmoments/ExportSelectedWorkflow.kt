/*
 * Drives a clip export from a UI action to its result. The launcher reads the selected video and
 * starts a coroutine. The private workflow resolves the source to export from and runs the export
 * with three callbacks that switch Compose state and the player. It then records the outcome for
 * the assistant and shows a toast. Progress updates are posted back through the scope. Any
 * throwable from resolving or exporting resets the assistant state and shows the error text
 * instead.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.ClipExporter
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.runExportSelectionWorkflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the export of the selected clips of the selected video on [scope]; with no selected video
 * there is nothing to export. The assistant's continuation passes skipHeavyPreflightWarnings; no
 * preflight warning exists to skip.
 */
internal fun launchExportSelectedWorkflow(
    clips: SnapshotStateList<CandidateClip>,
    selectedVideo: MutableState<Uri?>,
    scope: CoroutineScope,
    downloadCoordinator: RemoteDownloadCoordinator,
    activity: MainActivity,
    exportUseCase: ExportSelectionUseCase,
    isBasicDenoiseEnabled: MutableState<Boolean>,
    player: ExoPlayer,
    exporting: MutableState<Boolean>,
    exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>,
    skipHeavyPreflightWarnings: Boolean = false
) {
    // Reading the state once fixes the video for this run, so changing the selection later does
    // not change an export already launched.
    val video = selectedVideo.value ?: return
    scope.launch {
        // Each launch builds a new ExportVideoWaitingToast and hands it over as the plain callback
        // used while waiting.
        activity.exportSelectedWorkflow(
            downloadCoordinator, ExportVideoWaitingToast(activity), video, clips, exportUseCase,
            isBasicDenoiseEnabled, player, exporting, exportProgress, scope, assistantPendingState,
            assistantLastResultMessage, assistantLastExportedClipCount, assistantLastExportedDurationMs,
            assistantLastExportedUris
        )
    }
}

/**
 * Suspends on the caller's coroutine and uses the activity receiver as the Context for the export,
 * the toasts and the string lookup.
 */
private suspend fun MainActivity.exportSelectedWorkflow(
    downloadCoordinator: RemoteDownloadCoordinator,
    exportVideoAction: () -> Unit,
    video: Uri,
    clips: SnapshotStateList<CandidateClip>,
    exportUseCase: ExportSelectionUseCase,
    isBasicDenoiseEnabled: MutableState<Boolean>,
    player: ExoPlayer,
    exporting: MutableState<Boolean>,
    exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    scope: CoroutineScope,
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>
) {
    try {
        // The selected video is the fallback source, and the waiting callback is passed as
        // onWaitingForPrefetch for the coordinator to call.
        val sourceUri = downloadCoordinator.resolveExportUri(
            fallback = video,
            onWaitingForPrefetch = exportVideoAction
        )
        // The first lambda marks the export as running, the second publishes progress and the
        // third clears the running state. The returned message carries the panel text, the toast
        // text, and the successful count, duration and URIs.
        val message = runExportSelectionWorkflow(
            this,
            sourceUri,
            clips,
            exportUseCase,
            ClipExporter.ExportOptions(isBasicDenoiseEnabled.value),
            {
                exporting.value = true
                exportProgress.value = null
                // runCatching keeps an exception from pause from aborting the start callback.
                runCatching { player.pause() }
            },
            { progress: ExportSelectionUseCase.Progress ->
                scope.launch {
                    exportProgress.value = progress
                }
            },
            {
                exporting.value = false
                exportProgress.value = null
                // Wrapping prepare keeps a player exception from propagating out of the finish
                // callback.
                runCatching { player.prepare() }
            }
        )
        // Reached only when the export returned normally; it stores the panel text, counts,
        // duration and URIs for the assistant.
        finishAssistantOutcome(
            assistantPendingState = assistantPendingState,
            assistantLastResultMessage = assistantLastResultMessage,
            assistantLastExportedClipCount = assistantLastExportedClipCount,
            assistantLastExportedDurationMs = assistantLastExportedDurationMs,
            assistantLastExportedUris = assistantLastExportedUris,
            reason = message.panelText,
            exportedCount = message.successCount,
            durationMs = message.successDurationMs,
            exportedUris = message.successUris
        )
        Toast.makeText(this, message.toastText, Toast.LENGTH_LONG).show()
    } catch (error: Throwable) {
        // Resets the assistant's workflow state, passing preserveMessage = true for its last
        // result message.
        resetAssistantWorkflowState(
            assistantPendingState = assistantPendingState,
            assistantLastResultMessage = assistantLastResultMessage,
            assistantLastExportedClipCount = assistantLastExportedClipCount,
            assistantLastExportedDurationMs = assistantLastExportedDurationMs,
            assistantLastExportedUris = assistantLastExportedUris,
            preserveMessage = true
        )
        // A throwable with a null message falls back to the generic export error string.
        val message = error.message ?: getString(R.string.export_error_generic)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
