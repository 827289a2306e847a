/*
 * Wraps the apply callback and checks the checkpoint transition flag on each update. While the
 * flag is set, the update is parked in a shared Ref instead of being applied.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.processing.AnalysisPartialUiUpdate

import kotlin.jvm.internal.Ref

// Holds back the latest UI update while a checkpoint snapshot transition is active.
internal class CheckpointAwareUiUpdater(
    private val pendingCheckpointUiUpdate: Ref.ObjectRef<AnalysisPartialUiUpdate?>,
    private val applyAnalysisUiUpdateNow: (AnalysisPartialUiUpdate) -> Unit,
    private val checkpointSnapshotTransitionActiveState: MutableState<Boolean>
) : (AnalysisPartialUiUpdate) -> Unit {
    override fun invoke(uiUpdate: AnalysisPartialUiUpdate) {
        if (isCheckpointSnapshotTransitionActive(checkpointSnapshotTransitionActiveState)) {
            // Only the newest update is kept, and any earlier parked update is overwritten. This
            // class never reads the Ref back.
            pendingCheckpointUiUpdate.element = uiUpdate
            return
        }
        // When no transition is active, the update is applied at once.
        applyAnalysisUiUpdateNow(uiUpdate)
    }
}
