/*
 * Boolean callback for the basic denoise switch: it updates the held denoise state, saves the
 * value to preferences and logs it with the current mute state.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.util.FileLog

class DenoiseToggleListener(
    private val prefs: SharedPreferences,
    private val denoiseState: MutableState<Boolean>,
    private val mutedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        MainActivity.setBasicDenoiseEnabled(denoiseState, it)
        // apply() commits the edit asynchronously, so invoke returns without waiting for the disk
        // write.
        prefs.edit().putBoolean("playback_basic_denoise_enabled", it).apply()
        FileLog.w("ActionMoments", "basic denoise toggled enabled=$it muted=${MainActivity.isMuted(mutedState)}")
    }
}
