/*
 * Applies a mute toggle to shared state and logs it with the current denoise preference, which it
 * reads but never changes.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.util.FileLog

private class MuteToggleHandler(
    private val isMuted: MutableState<Boolean>,
    private val isBasicDenoiseEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(muted: Boolean) {
        isMuted.value = muted
        FileLog.w("ActionMoments", "mute toggled muted=$muted denoisePreference=${isBasicDenoiseEnabled.value}")
    }
}
