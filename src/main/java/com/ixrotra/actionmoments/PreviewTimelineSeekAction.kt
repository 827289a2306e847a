package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.buildTimelineSeekState

/**
 * A tap or drag on the player's timeline strip: in full mode it seeks to the clamped time, focuses
 * the clip under it and, while paused, keeps it as the full video's resume position
 * ([buildTimelineSeekState]); in clip mode it does nothing.
 */
internal class PreviewTimelineSeekAction(
    private val player: ExoPlayer,
    private val selectedVideo: MutableState<Uri?>,
    private val playMode: MutableState<PlayMode>,
    private val totalMs: Long,
    private val clips: List<CandidateClip>,
    private val isPlayerPlaying: MutableState<Boolean>,
    private val currentPositionMs: MutableLongState,
    private val timelineFocusClipId: MutableState<String?>,
    private val fullResumePositionMs: MutableState<Long>,
) : (Long) -> Unit {
    /**
     * targetMs may lie outside the video; only the clamped value reaches the player and the
     * position state.
     */
    override fun invoke(targetMs: Long) {
        val seek = buildTimelineSeekState(
            hasSelectedVideo = selectedVideo.value != null,
            playMode = playMode.value,
            targetMs = targetMs,
            videoDurationMs = totalMs,
            clips = clips,
            playerIsPlaying = isPlayerPlaying.value,
        ) ?: return
        player.seekTo(seek.clampedMs)
        // The position state is written directly, so the strip moves without waiting for the
        // player to report it.
        currentPositionMs.longValue = seek.clampedMs
        timelineFocusClipId.value = seek.timelineFocusClipId
        // Only a paused seek carries a resume position. While playing, the stored full-video
        // position stays as it was.
        seek.fullResumePositionMs?.let { fullResumePositionMs.value = it }
    }
}
