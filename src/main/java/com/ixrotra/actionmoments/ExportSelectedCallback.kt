/*
 * Packages the export-selected workflow as a no-argument callback. Construction captures the clip
 * list, selected video, export flags, player and assistant result holders, and each invocation
 * passes them unchanged to launchExportSelectedWorkflow.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator

import kotlinx.coroutines.CoroutineScope

/**
 * The assistant result holders have the same types as those AssistantActionCallback takes.
 * isBasicDenoiseEnabled and exporting are both MutableState<Boolean>, so swapping them at
 * construction compiles but wires the wrong flag.
 */
internal class ExportSelectedCallback(
    private val clips: SnapshotStateList<CandidateClip>,
    private val selectedVideo: MutableState<Uri?>,
    private val scope: CoroutineScope,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val activity: MainActivity,
    private val exportUseCase: ExportSelectionUseCase,
    private val isBasicDenoiseEnabled: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val exporting: MutableState<Boolean>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    private val assistantPendingState: MutableState<AssistantPendingState?>,
    private val assistantLastResultMessage: MutableState<String?>,
    private val assistantLastExportedClipCount: MutableIntState,
    private val assistantLastExportedDurationMs: MutableLongState,
    private val assistantLastExportedUris: MutableState<List<Uri>>
) : Function0<Unit> {
    override fun invoke() {
        // Nothing is read here; the holders are passed rather than their values. The export
        // therefore sees the clip list and the denoise flag as they stand when the workflow reads
        // them, not as they were when this callback was built.
        launchExportSelectedWorkflow(
            clips,
            selectedVideo,
            scope,
            downloadCoordinator,
            activity,
            exportUseCase,
            isBasicDenoiseEnabled,
            player,
            exporting,
            exportProgress,
            assistantPendingState,
            assistantLastResultMessage,
            assistantLastExportedClipCount,
            assistantLastExportedDurationMs,
            assistantLastExportedUris
        )
    }
}
