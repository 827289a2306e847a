package com.ixrotra.actionmoments

import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.camera.RemoteCameraSession

/**
 * A null previewId stops the session's preview; local playback is paused only for a non-null id.
 */
internal class PreviewVideoAction(
    private val player: ExoPlayer,
    private val remoteCameraSession: RemoteCameraSession
) : (String?) -> Unit {
    override fun invoke(previewId: String?) {
        if (previewId != null && player.isPlaying) {
            // Pause local playback before switching to the phone preview.
            player.pause()
        }
        if (previewId != null) remoteCameraSession.previewVideo(previewId) else remoteCameraSession.stopPreviewPlayback()
    }
}
