/*
 * Hands the raw clip result to the shared merge step, together with this screen's lists and
 * holders, and keeps the clip id it returns.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.applyClipResultToMutableState

/**
 * Publishes a clip result into the candidate and near-miss lists, keeping the user's promotions
 * and the active clip. A rate-limited result only adds: clips already shown are not dropped.
 */
internal fun applyClipResult(
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    activeClipIdState: MutableState<String?>,
    scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    clipsResult: List<CandidateClip>,
    isRateLimited: Boolean,
) {
    // The promoted ids are copied to a plain set, so the merge sees them as they are now.
    // allowShrink is false for a rate-limited result, and the id the merge returns becomes the
    // active clip id.
    activeClipIdState.value = applyClipResultToMutableState(
        currentClips = clips,
        nearMissClips = nearMissClips,
        result = clipsResult,
        promotedNearMissIds = promotedNearMissIds.toSet(),
        activeClipId = activeClipIdState.value,
        mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
        allowShrink = !isRateLimited,
        onNearMissOverlap = ClipOverlapLogger,
    )
}
