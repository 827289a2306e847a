/*
 * Settles the lid when a drag finishes: it clears the dragging flag, then sets the offset to
 * maxOffsetPx when shouldCollapse says so, or to 0f otherwise.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class LidDragEnd(
    private val maxOffsetPx: Float,
    private val dragging: MutableState<Boolean>,
    private val lidOffsetPx: MutableFloatState,
    private val snapThresholdPx: Float
) : () -> Unit {
    override fun invoke() {
        dragging.value = false
        // Snap the lid to fully collapsed or fully open.
        lidOffsetPx.floatValue = if (shouldCollapse(snapThresholdPx, lidOffsetPx.floatValue)) maxOffsetPx else 0f
    }

}
