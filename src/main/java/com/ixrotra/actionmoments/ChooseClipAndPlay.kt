package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.buildClipPlaySelection

/**
 * A clip row's play button: switches the preview to that clip and plays it from where
 * [buildClipPlaySelection] says, remembering the full video's position when leaving full mode.
 */
internal fun chooseClipAndPlay(
    playbackLocked: Boolean,
    player: ExoPlayer,
    playMode: MutableState<PlayMode>,
    activeClipId: MutableState<String?>,
    fullResumePositionMs: MutableState<Long>,
    timelineFocusClipId: MutableState<String?>,
    currentPositionMs: MutableLongState,
    clip: CandidateClip,
) {
    // While playback is locked the whole call does nothing: no state, seek or play change.
    if (playbackLocked) return
    // The selection is built from the current mode, active clip and player position before any of
    // them are overwritten below.
    val selection = buildClipPlaySelection(playMode.value, player.currentPosition, activeClipId.value, clip)
    fullResumePositionMs.value = selection.fullResumePositionMs
    activeClipId.value = selection.activeClipId
    timelineFocusClipId.value = selection.timelineFocusClipId
    playMode.value = selection.playMode
    player.seekTo(selection.seekToMs)
    // Mirrors the seek target so the shown position matches straight away.
    currentPositionMs.longValue = selection.seekToMs
    player.play()
}
