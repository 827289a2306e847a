/*
 * Builds the preview PlayerView for a Compose AndroidView. It inflates the layout, makes the
 * shutter transparent, keeps the last frame across player resets, and attaches the shared player.
 */
package com.ixrotra.actionmoments.ui

import android.content.Context
import android.graphics.Color as AndroidColor
import android.view.LayoutInflater
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ixrotra.actionmoments.R

internal class VideoPlayerViewFactory(
    private val player: ExoPlayer
) : (Context) -> PlayerView {
    override fun invoke(context: Context): PlayerView {
        // Inflating with no parent and attachToRoot false returns the layout's root itself, which
        // must be a PlayerView or the cast throws.
        return (LayoutInflater.from(context).inflate(R.layout.view_preview_player, null, false) as PlayerView).apply {
            setShutterBackgroundColor(AndroidColor.TRANSPARENT)
            setKeepContentOnPlayerReset(true)
            setPlayer(player)
        }
    }
}
