/*
 * Turns a photo-group request into saved frames. The public entry checks its preconditions at
 * once, then launches the private suspend overload on the given scope. That overload resolves an
 * export URI for the video through the download coordinator, saves the chosen frames and writes
 * the outcome into the shared assistant state holders. A success, a zero saved count and a thrown
 * error each end in their own toast.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.PhotoGroupSelectionResult
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.buildPhotoGroupSelection
import com.ixrotra.actionmoments.processing.exportPhotoGroup
import com.ixrotra.actionmoments.util.FileLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Picks the photo group's frames from the clips (selected ones first) and saves them on [scope];
 * with no frame to take, it says so and saves nothing.
 */
internal fun exportAssistantPhotoGroup(
    clips: SnapshotStateList<CandidateClip>,
    activity: MainActivity,
    scope: CoroutineScope,
    selectedVideo: MutableState<Uri?>,
    videoDurationMs: MutableLongState,
    downloadCoordinator: RemoteDownloadCoordinator,
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>
) {
    // With no video chosen there is nothing to take frames from, so it returns without any
    // message.
    val video = selectedVideo.value ?: return
    // toList copies the state list, so the selection is built from a fixed list even if clips
    // change afterwards.
    val selection = buildPhotoGroupSelection(clips.toList(), videoDurationMs.longValue)
    // An empty selection is caught here, before any coroutine or download starts.
    if (selection.frames.isEmpty()) {
        Toast.makeText(activity, R.string.assistant_lid_photo_group_empty, Toast.LENGTH_SHORT).show()
        return
    }
    scope.launch {
        exportAssistantPhotoGroup(
            scope, downloadCoordinator, video, activity, selection, assistantPendingState,
            assistantLastResultMessage, assistantLastExportedClipCount, assistantLastExportedDurationMs,
            assistantLastExportedUris
        )
    }
}

private suspend fun exportAssistantPhotoGroup(
    scope: CoroutineScope,
    coordinator: RemoteDownloadCoordinator,
    video: Uri,
    activity: MainActivity,
    selection: PhotoGroupSelectionResult,
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>
) {
    runCatching {
        // Resolving the URI is inside runCatching too, so a coordinator error ends in the same log
        // and failure toast as an export error.
        val exportTarget = coordinator.resolveExportUri(video, ExportVideoWaitingToast(activity))
        exportPhotoGroup(activity, exportTarget, selection.frames)
    }.onSuccess { exportResult ->
        if (exportResult.savedCount <= 0) {
            // A run that throws nothing but saves no frame shows the failure toast without logging
            // and leaves the assistant state untouched.
            Toast.makeText(activity, R.string.assistant_lid_photo_group_export_failed, Toast.LENGTH_SHORT).show()
            return@onSuccess
        }
        // The saved count fills in the panel text, so 3 saved frames give the panel string
        // formatted with 3. The same count feeds the toast below.
        val reason = activity.getString(R.string.assistant_lid_photo_group_panel, exportResult.savedCount)
        // The duration is recorded as 0 here, and the shared state is updated before the success
        // toast is shown.
        finishAssistantOutcome(
            assistantPendingState = assistantPendingState,
            assistantLastResultMessage = assistantLastResultMessage,
            assistantLastExportedClipCount = assistantLastExportedClipCount,
            assistantLastExportedDurationMs = assistantLastExportedDurationMs,
            assistantLastExportedUris = assistantLastExportedUris,
            reason = reason,
            exportedCount = exportResult.savedCount,
            durationMs = 0L
        )
        Toast.makeText(
            activity,
            activity.getString(R.string.assistant_lid_photo_group_toast, exportResult.savedCount),
            Toast.LENGTH_SHORT
        ).show()
    }.onFailure { error ->
        FileLog.e("Assistant", "photo group export failed", error)
        Toast.makeText(activity, R.string.assistant_lid_photo_group_export_failed, Toast.LENGTH_SHORT).show()
    }
}
