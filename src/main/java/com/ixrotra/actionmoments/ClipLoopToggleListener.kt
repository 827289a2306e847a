/*
 * Boolean callback that hands each new clip-loop value, with its held state, to
 * MainActivity.setClipLoop.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

class ClipLoopToggleListener(
    private val clipLoop: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        MainActivity.setClipLoop(clipLoop, it)
    }
}
