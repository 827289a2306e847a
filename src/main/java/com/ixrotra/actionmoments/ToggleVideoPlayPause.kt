package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.processing.resolvePlaybackResumePosition

/**
 * A tap on the video: shows the overlay again (a new interaction token restarts its auto-hide)
 * and pauses, or resumes where [resolvePlaybackResumePosition] says, which in clip mode is back
 * inside the clip's range.
 */
internal fun toggleVideoPlayPause(
    activePlayerVideo: Uri?,
    playbackLocked: Boolean,
    player: ExoPlayer?,
    activeRange: Pair<Long, Long>?,
    overlayInteractionToken: MutableState<Int>,
    overlayVisible: MutableState<Boolean>,
    playMode: MutableState<PlayMode>,
) {
    // With no video, no player or playback locked, a tap does nothing at all, not even showing the
    // overlay.
    if (activePlayerVideo == null || playbackLocked || player == null) return
    overlayInteractionToken.value += 1
    overlayVisible.value = true
    if (player.isPlaying) {
        player.pause()
        return
    }
    val resumeAtMs = resolvePlaybackResumePosition(playMode.value, player.currentPosition, activeRange)
    // Seeks only when the resume point differs, so a position already valid resumes without a
    // seek.
    if (resumeAtMs != player.currentPosition) player.seekTo(resumeAtMs)
    player.play()
}
