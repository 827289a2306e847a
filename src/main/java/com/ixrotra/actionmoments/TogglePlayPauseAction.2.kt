package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Range and lock flag are fixed values captured here; the mutable states are read when invoked.
 */
private class TogglePlayPauseAction(
    private val activeVideo: Uri?,
    private val playbackLocked: Boolean,
    private val player: ExoPlayer,
    private val activeRange: Pair<Long, Long>,
    private val overlayInteractionToken: MutableState<Int>,
    private val overlayVisible: MutableState<Boolean>,
    private val playMode: MutableState<PlayMode>
) : () -> Unit {
    /**
     * Argument order must match toggleVideoPlayPause's parameter order exactly, since arguments
     * are positional.
     */
    override fun invoke() {
        toggleVideoPlayPause(
            activeVideo,
            playbackLocked,
            player,
            activeRange,
            overlayInteractionToken,
            overlayVisible,
            playMode
        )
    }
}
