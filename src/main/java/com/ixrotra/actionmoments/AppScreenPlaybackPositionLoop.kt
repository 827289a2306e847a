/*
 * Polls the player about thirty times a second while a video is set and reports the position to
 * the caller. In full mode it marks which clip the playhead is inside. In clip mode it replaces an
 * active clip that is no longer playable. It also applies the playback controller's boundary
 * decision by seeking, pausing or resuming the player.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.PlaybackController

import kotlin.Pair

import kotlinx.coroutines.delay

@Composable
internal fun AppScreenPlaybackPositionLoop(

    activePlayerVideo: Uri?,

    player: ExoPlayer,

    playableClips: List<CandidateClip>,

    clips: MutableList<CandidateClip>,

    activeRange: Pair<Long, Long>?,

    playbackController: PlaybackController,

    currentPositionMs: Long,
    onCurrentPositionMsChange: (Long) -> Unit,

    playMode: PlayMode,
    onPlayModeChange: (PlayMode) -> Unit,

    activeClipId: String?,
    onActiveClipIdChange: (String?) -> Unit,

    timelineFocusClipId: String?,
    onTimelineFocusClipIdChange: (String?) -> Unit,

    clipLoop: Boolean,
    onClipLoopChange: (Boolean) -> Unit,

) {
    // Any key change cancels this loop and starts a new one with fresh values, so the null check
    // below is fixed for each run.
    LaunchedEffect(activePlayerVideo, playMode, activeRange, playableClips, clips, clipLoop, activeClipId) {
        while (activePlayerVideo != null) {
            val pos = player.currentPosition.coerceAtLeast(0L)
            onCurrentPositionMsChange(pos)
            if (playMode == PlayMode.CLIP && activeClipId != null) {
                val stillValid = playableClips.any { it.id == activeClipId }
                if (!stillValid) {
                    // Ranges are inclusive. At 12,000 ms, with clips at 5,000–10,000 and
                    // 11,000–15,000, the second one is picked. With no match the first playable
                    // clip is used, or null if there is none.
                    val picked = playableClips.firstOrNull { pos in it.startMs..it.endMs } ?: playableClips.firstOrNull()
                    onActiveClipIdChange(picked?.id)
                }
            }
            if (playMode == PlayMode.FULL) {
                val focus = clips.firstOrNull { pos in it.startMs..it.endMs }?.id
                onTimelineFocusClipIdChange(focus)
            }
            if (playMode == PlayMode.CLIP && activeRange != null) {
                val (start, end) = activeRange
                val decision = playbackController.decideClipBoundary(
                    pos,
                    start,
                    end,
                    clipLoop,
                    player.isPlaying,
                )
                if (decision.seekToMs != null) player.seekTo(decision.seekToMs)
                if (decision.pause) player.pause()
                if (decision.resumePlay) player.play()
            }
            delay(33)
        }
    }

}
