/*
 * Wraps an ExoPlayer as a no-argument callback that pauses it.
 */
package com.ixrotra.actionmoments

import androidx.media3.exoplayer.ExoPlayer

internal class PausePlayerCallback(
    private val player: ExoPlayer
) : () -> Unit {
    override fun invoke() {
        player.pause()
    }
}
