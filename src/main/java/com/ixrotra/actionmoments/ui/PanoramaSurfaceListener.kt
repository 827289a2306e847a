/*
 * Hands each surface that the spherical view creates to the player, and detaches it again when the
 * view destroys it.
 */
package com.ixrotra.actionmoments.ui

import android.view.Surface
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView

class PanoramaSurfaceListener internal constructor(private val player: ExoPlayer) : SphericalGLSurfaceView.VideoSurfaceListener {
    override fun onVideoSurfaceCreated(surface: Surface) {
        // Clearing first drops any earlier output before the new surface is bound.
        player.clearVideoSurface()
        player.setVideoSurface(surface)
    }

    override fun onVideoSurfaceDestroyed(surface: Surface) {
        player.clearVideoSurface(surface)
    }
}
