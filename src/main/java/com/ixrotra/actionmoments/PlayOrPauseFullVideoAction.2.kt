package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Holds the selected video, resume position and clip ids as mutable states so the called function
 * can read and update them.
 */
private class PlayOrPauseFullVideoAction(
    private val playbackLocked: Boolean,
    private val player: ExoPlayer,
    private val selectedVideo: MutableState<Uri?>,
    private val playMode: MutableState<PlayMode>,
    private val fullResumePositionMs: MutableState<Long>,
    private val activeClipId: MutableState<String?>,
    private val timelineFocusClipId: MutableState<String?>
) : () -> Unit {
    /**
     * Arguments are positional; reordering the constructor parameters must not change this call
     * order.
     */
    override fun invoke() {
        playOrPauseFullVideo(
            playbackLocked,
            player,
            selectedVideo,
            playMode,
            fullResumePositionMs,
            activeClipId,
            timelineFocusClipId
        )
    }
}
