/*
 * Stores each loop toggle value in the shared clip loop state, with no persistence or logging.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

private class ClipLoopToggleHandler(
    private val clipLoop: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        clipLoop.value = enabled
    }
}
