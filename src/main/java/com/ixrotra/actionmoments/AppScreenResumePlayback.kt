/*
 * Keeps the player in step with the playback lock: locking stops playback, and unlocking revives
 * the video already loaded without reloading it.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlin.ranges.coerceAtLeast

@Composable
internal fun AppScreenResumePlayback(

    playbackLocked: Boolean,

    player: ExoPlayer,

    activePlayerVideo: Uri?,

) {
    // Pauses while playback is locked; otherwise re-prepares an idle player and refreshes its position.
    LaunchedEffect(playbackLocked, activePlayerVideo) {
        if (playbackLocked) {
            player.playWhenReady = false
            player.pause()
        } else {
            if (activePlayerVideo != null) {
                val currentMediaUri = player.currentMediaItem?.localConfiguration?.uri
                // Acts only when the player already holds the active video; loading a different
                // source is done by AppScreenSyncPlayerSource.
                if (currentMediaUri == activePlayerVideo) {
                    // The position is read before prepare, clamped to zero, so the re-prepared
                    // player is sought back to where it last reported.
                    val refreshPositionMs = player.currentPosition.coerceAtLeast(0L)
                    if (player.playbackState == Player.STATE_IDLE) {
                        player.prepare()
                    }
                    if (!player.isPlaying) {
                        player.seekTo(refreshPositionMs)
                    }
                }
            }
        }
    }

}
