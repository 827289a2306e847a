/*
 * Applies each drag step to the shared lid offset, keeping it between 0f and maxOffsetPx.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.ranges.coerceIn

internal class LidDragChange(
    private val maxOffsetPx: Float,
    private val lidOffsetPx: MutableFloatState
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        // Example: offset 90, drag 20 and max 100 give 100, not 110.
        lidOffsetPx.floatValue = (lidOffsetPx.floatValue + dragAmount).coerceIn(0f, maxOffsetPx)
    }

}
