/*
 * Applies the same three settings as VideoPlayerViewFactory to an existing PlayerView, so a reused
 * view ends up in the same state.
 */
package com.ixrotra.actionmoments.ui

import android.graphics.Color as AndroidColor
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class VideoPlayerViewSetup(
    private val player: ExoPlayer
) : (PlayerView) -> Unit {
    override fun invoke(previewPlayerView: PlayerView) {
        previewPlayerView.setShutterBackgroundColor(AndroidColor.TRANSPARENT)
        previewPlayerView.setKeepContentOnPlayerReset(true)
        previewPlayerView.setPlayer(player)
    }
}
