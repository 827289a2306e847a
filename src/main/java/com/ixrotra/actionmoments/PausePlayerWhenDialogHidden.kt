/*
 * Pauses the player only when the session's dialog is visible and playback is running. Otherwise
 * it does nothing.
 */
package com.ixrotra.actionmoments

import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal fun pausePlayerWhenDialogHidden(
    session: RemoteCameraSession,
    player: ExoPlayer
) {
    val dialogState = session.dialogState
    if (dialogState.visible && player.isPlaying) {
        player.pause()
    }
}
