/*
 * Play and pause toggle: each call raises the overlay interaction token and shows the overlay,
 * then pauses if the player reports it is playing and plays otherwise.
 */
package com.ixrotra.actionmoments.media

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class TogglePreviewPlaybackAction(
    private val previewPlayer: ExoPlayer,
    private val previewOverlayInteractionToken: MutableState<Int>,
    private val previewOverlayVisible: MutableState<Boolean>,
    private val isPreviewPlaying: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        previewOverlayInteractionToken.value += 1
        previewOverlayVisible.value = true
        if (previewPlayer.isPlaying) {
            previewPlayer.pause()
            // The flag is set here at once, directly beside each player command, instead of
            // relying only on a player callback.
            isPreviewPlaying.value = false
        } else {
            previewPlayer.play()
            isPreviewPlaying.value = true
        }
    }
}
