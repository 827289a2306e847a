/*
 * Zero-argument action that forwards the active video, lock flag, player, active range, and the
 * overlay and play-mode states to toggleVideoPlayPause in a fixed argument order.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import kotlin.Pair

class TogglePlayPauseAction(
    private val activePlayerVideo: Uri?,
    private val playbackLocked: Boolean,
    private val player: ExoPlayer?,
    private val activeRange: Pair<Long, Long>?,
    private val overlayInteractionToken: MutableState<Int>,
    private val overlayVisible: MutableState<Boolean>,
    private val playMode: MutableState<PlayMode>,
) : () -> Unit {
    override fun invoke() {
        toggleVideoPlayPause(
            activePlayerVideo,
            playbackLocked,
            player,
            activeRange,
            overlayInteractionToken,
            overlayVisible,
            playMode,
        )
    }
}
