/*
 * Adapts the top-level chooseClipAndPlay function into a one-argument function object, so a caller
 * hands over only the chosen clip. The player, the playback lock flag and the Compose state
 * holders for play mode, active clip, resume position, timeline focus and current position are
 * captured once and forwarded unchanged.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.model.CandidateClip


/**
 * playbackLocked is captured as a plain Boolean, so a lock change after construction has no effect
 * until a new instance is built; the other parameters are live state holders.
 */
internal class ChooseClipAndPlayCallback(
    private val playbackLocked: Boolean,
    private val player: ExoPlayer,
    private val playModeDelegate: MutableState<PlayMode>,
    private val activeClipIdDelegate: MutableState<String?>,
    private val fullResumePositionMsDelegate: MutableState<Long>,
    private val timelineFocusClipIdDelegate: MutableState<String?>,
    private val currentPositionMsDelegate: MutableLongState,
) : Function1<CandidateClip, Unit> {
    override fun invoke(clip: CandidateClip) {
        chooseClipAndPlay(playbackLocked, player, playModeDelegate, activeClipIdDelegate, fullResumePositionMsDelegate, timelineFocusClipIdDelegate, currentPositionMsDelegate, clip)
    }
}
