/*
 * Settles the lid when a drag is cancelled by clearing the shared dragging flag and snapping the
 * offset to a rest value.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class LidDragCancel(
    private val maxOffsetPx: Float,
    private val dragging: MutableState<Boolean>,
    private val lidOffsetPx: MutableFloatState,
    private val snapThresholdPx: Float
) : () -> Unit {
    /**
     * Same steps as LidDragEnd, so a cancelled drag settles like a finished one.
     */
    override fun invoke() {
        dragging.value = false
        // Snap the lid to fully collapsed or fully open.
        lidOffsetPx.floatValue = if (shouldCollapse(snapThresholdPx, lidOffsetPx.floatValue)) maxOffsetPx else 0f
    }

}
