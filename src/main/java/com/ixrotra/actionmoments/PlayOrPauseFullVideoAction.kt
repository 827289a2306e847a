/*
 * Zero-argument action that bundles the player, the selected video and the playback state holders,
 * and passes them in a fixed order to playOrPauseFullVideo.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayOrPauseFullVideoAction(
    private val playbackLocked: Boolean,
    private val player: ExoPlayer?,
    private val selectedVideo: MutableState<Uri?>,
    private val playMode: MutableState<PlayMode>,
    private val fullResumePositionMs: MutableState<Long>,
    private val activeClipId: MutableState<String?>,
    private val timelineFocusClipId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        playOrPauseFullVideo(
            playbackLocked,
            player,
            selectedVideo,
            playMode,
            fullResumePositionMs,
            activeClipId,
            timelineFocusClipId,
        )
    }
}
