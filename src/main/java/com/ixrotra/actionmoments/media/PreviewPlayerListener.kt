/*
 * Copies the player's is-playing changes into a Compose state flag, so the UI can follow playback.
 */
package com.ixrotra.actionmoments.media

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PreviewPlayerListener(
    private val isPreviewPlaying: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPreviewPlaying.value = isPlaying
    }
}
