/*
 * Boolean callback for the mute switch that sets the held mute state through MainActivity and logs
 * the new value alongside the current denoise preference.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.util.FileLog

class MuteToggleListener(
    private val mutedState: MutableState<Boolean>,
    private val denoiseState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        MainActivity.setMuted(mutedState, it)
        FileLog.w("ActionMoments", "mute toggled muted=$it denoisePreference=${MainActivity.isBasicDenoiseEnabled(denoiseState)}")
    }
}
