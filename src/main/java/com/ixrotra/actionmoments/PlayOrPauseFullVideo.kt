package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.processing.buildFullPlaybackTransition

/**
 * The play/pause full button: switches the preview to the whole video and plays or pauses it,
 * following [buildFullPlaybackTransition]. Nothing happens while playback is locked, without a
 * player or without a selected video.
 */
internal fun playOrPauseFullVideo(
    playbackLocked: Boolean,
    player: ExoPlayer?,
    selectedVideo: MutableState<Uri?>,
    playMode: MutableState<PlayMode>,
    fullResumePositionMs: MutableState<Long>,
    activeClipId: MutableState<String?>,
    timelineFocusClipId: MutableState<String?>,
) {
    // A locked or missing player leaves every state untouched. The no-video case ends with a null
    // transition below.
    if (playbackLocked || player == null) return
    val transition = buildFullPlaybackTransition(
        hasSelectedVideo = selectedVideo.value != null,
        currentPlayMode = playMode.value,
        playerIsPlaying = player.isPlaying,
        currentPlayerPosition = player.currentPosition,
        fullResumePositionMs = fullResumePositionMs.value,
    ) ?: return
    playMode.value = transition.playMode
    activeClipId.value = transition.activeClipId
    timelineFocusClipId.value = transition.timelineFocusClipId
    fullResumePositionMs.value = transition.fullResumePositionMs
    // The pause comes before the seek and the play after it, so the jump happens while stopped and
    // playback resumes at the new position.
    if (transition.shouldPause) player.pause()
    player.seekTo(transition.seekToMs)
    if (transition.shouldPlay) player.play()
}
