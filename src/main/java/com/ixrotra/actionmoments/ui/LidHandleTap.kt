/*
 * Forwards a tap on the lid handle to onToggle, ignoring where it landed.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.ui.geometry.Offset

internal class LidHandleTap(
    private val onToggle: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onToggle()
    }

}
