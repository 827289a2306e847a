/*
 * Handles a basic denoise toggle by updating the shared observable state, persisting the choice
 * under a fixed preference key, and logging it.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.util.FileLog

private class BasicDenoiseToggleHandler(
    private val prefs: SharedPreferences,
    private val isBasicDenoiseEnabled: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        isBasicDenoiseEnabled.value = enabled
        prefs.edit().putBoolean("playback_basic_denoise_enabled", enabled).apply()
        // Mute is only read for this log line; this toggle never changes it.
        FileLog.w("ActionMoments", "basic denoise toggled enabled=$enabled muted=${isMuted.value}")
    }
}
