/*
 * Flips the near-miss expanded flag each time it is called, through the shared read and write
 * helpers.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class ToggleNearMissExpanded(
    private val nearMissExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        writeNearMissExpanded(nearMissExpanded, !readNearMissExpanded(nearMissExpanded))
    }
}
