/*
 * Sets the player volume to silent or full whenever the mute flag changes.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.media3.exoplayer.ExoPlayer

@Composable
internal fun AppScreenMuteSync(

    player: ExoPlayer,

    isMuted: Boolean,
    onIsMutedChange: (Boolean) -> Unit,

) {
    LaunchedEffect(isMuted) {
        // Muted maps to 0, otherwise 1.
        player.volume = if (isMuted) 0f else 1f
    }

}
