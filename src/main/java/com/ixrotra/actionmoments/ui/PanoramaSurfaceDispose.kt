/*
 * Undoes the wiring between a spherical view and the player when the effect is disposed. The
 * surface listener goes first so no new surface can be attached during teardown, then the player's
 * frame-metadata and camera-motion listeners are cleared, and last the video surface.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView

class PanoramaSurfaceDispose(
    private val currentView: SphericalGLSurfaceView,
    private val surfaceListener: PanoramaSurfaceListener,
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        currentView.removeVideoSurfaceListener(surfaceListener)
        player.clearVideoFrameMetadataListener(currentView.videoFrameMetadataListener)
        player.clearCameraMotionListener(currentView.cameraMotionListener)
        // Clearing with a specific surface only detaches it if the player still uses it; with no
        // surface known, the player's current surface is cleared.
        val currentSurface = currentView.videoSurface
        if (currentSurface != null) {
            player.clearVideoSurface(currentSurface)
        } else {
            player.clearVideoSurface()
        }
    }
}
