/*
 * Keeps a Compose state copy of the player's isPlaying, updated by a player listener, and passes
 * it to the overlay button.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.ui.PlaybackOverlayButton

/**
 * Plays or pauses the player and shows which of the two a tap will do; the overlay button sizes
 * its glyph from size.
 */
@Composable
internal fun VideoPlayPauseButton(
    player: ExoPlayer,
    modifier: Modifier,
    size: Dp,
    iconSize: Dp,
    scaleFactor: Float,
) {
    // The state is seeded from the player at first composition and reset when a different player
    // is passed.
    var playing by remember(player) { mutableStateOf(player.isPlaying) }
    // The listener is tied to this player and removed on dispose or on a player change, so the
    // icon also follows playback that starts or stops elsewhere.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // The tap reads player.isPlaying directly instead of the copied state, so it acts on the
    // player's current state even before recomposition.
    PlaybackOverlayButton(
        isPlaying = playing,
        onClick = { if (player.isPlaying) player.pause() else player.play() },
        modifier = modifier,
        size = size
    )
}
