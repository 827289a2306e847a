/*
 * Sets the shared dragging flag to true when a drag begins and ignores the start position.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class LidDragStart(
    private val dragging: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        dragging.value = true
    }

}
