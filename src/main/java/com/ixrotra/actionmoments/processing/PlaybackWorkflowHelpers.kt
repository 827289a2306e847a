/*
 * Helper functions that work out how a player moves between full-video and clip playback. Given
 * the current mode, the player position and clip bounds, each one returns a resume position, a
 * clip id, or a value describing where to seek, whether to play or pause, and which clip to focus.
 * The caller then applies that result. Negative player positions are clamped to zero before use.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.model.CandidateClip
import kotlin.math.max

internal fun resolvePlaybackResumePosition(
    playMode: PlayMode,
    currentPlayerPosition: Long,
    activeRange: Pair<Long, Long>?
): Long {
    val safeCurrentPosition = currentPlayerPosition.coerceAtLeast(0L)
    if (playMode == PlayMode.CLIP && activeRange != null) {
        val (startMs, endMs) = activeRange
        val safeStartMs = startMs.coerceAtLeast(0L)
        // The range excludes endMs, so for range 1000 to 5000 a position of 5000 resumes at 1000.
        // If endMs is not above the clamped start, the range is empty and the start is returned.
        return if (safeCurrentPosition in safeStartMs until endMs) {
            safeCurrentPosition
        } else {
            safeStartMs
        }
    }
    return safeCurrentPosition
}

internal fun buildFullPlaybackTransition(
    hasSelectedVideo: Boolean,
    currentPlayMode: PlayMode,
    playerIsPlaying: Boolean,
    currentPlayerPosition: Long,
    fullResumePositionMs: Long
): FullPlaybackTransition? {
    // Without a selected video, null means no transition.
    if (!hasSelectedVideo) return null

    return if (currentPlayMode == PlayMode.FULL) {
        // Full mode acts as a toggle: while playing it pauses and records the current position as
        // the resume point.
        if (playerIsPlaying) {
            FullPlaybackTransition(
                playMode = PlayMode.FULL,
                activeClipId = null,
                timelineFocusClipId = null,
                seekToMs = currentPlayerPosition.coerceAtLeast(0L),
                fullResumePositionMs = currentPlayerPosition.coerceAtLeast(0L),
                shouldPlay = false,
                shouldPause = true
            )
        } else {
            // Paused in full mode, playback resumes from the stored resume position.
            FullPlaybackTransition(
                playMode = PlayMode.FULL,
                activeClipId = null,
                timelineFocusClipId = null,
                seekToMs = fullResumePositionMs,
                fullResumePositionMs = fullResumePositionMs.coerceAtLeast(0L),
                shouldPlay = true,
                shouldPause = false
            )
        }
    } else {
        // Coming from clip mode, full playback always restarts at zero.
        FullPlaybackTransition(
            playMode = PlayMode.FULL,
            activeClipId = null,
            timelineFocusClipId = null,
            seekToMs = 0L,
            fullResumePositionMs = 0L,
            shouldPlay = true,
            shouldPause = false
        )
    }
}

internal fun buildTimelineSeekState(
    hasSelectedVideo: Boolean,
    playMode: PlayMode,
    targetMs: Long,
    videoDurationMs: Long,
    clips: List<CandidateClip>,
    playerIsPlaying: Boolean
): TimelineSeekState? {
    if (!hasSelectedVideo || playMode != PlayMode.FULL) return null
    // The total is whichever is longer, the video or the furthest clip end; with no clips it falls
    // back to at least 1, so a target of 5000 with duration 0 clamps to 1.
    val safeTotal = max(videoDurationMs, clips.maxOfOrNull { it.endMs } ?: 1L)
    val safeTargetMs = targetMs.coerceIn(0L, safeTotal)
    // Both bounds are inclusive, and overlapping clips resolve to the first in list order.
    val pendingSeekClipId = clips.firstOrNull { safeTargetMs >= it.startMs && safeTargetMs <= it.endMs }?.id
    // While playing, no resume position is set.
    return TimelineSeekState(
        clampedMs = safeTargetMs,
        timelineFocusClipId = pendingSeekClipId,
        fullResumePositionMs = if (playerIsPlaying) null else safeTargetMs
    )
}

internal fun buildClipPlaySelection(
    currentPlayMode: PlayMode,
    currentPlayerPosition: Long,
    activeClipId: String?,
    clip: CandidateClip
): ClipPlaySelection {
    val safeCurrentPosition = currentPlayerPosition.coerceAtLeast(0L)
    // The position is kept only for the same active clip and only within start inclusive, end
    // exclusive.
    val shouldResumeSameClip = currentPlayMode == PlayMode.CLIP &&
        activeClipId == clip.id &&
        safeCurrentPosition < clip.endMs &&
        safeCurrentPosition >= clip.startMs

    return ClipPlaySelection(
        fullResumePositionMs = if (currentPlayMode == PlayMode.FULL) {
            safeCurrentPosition
        } else {
            0L
        },
        activeClipId = clip.id,
        timelineFocusClipId = clip.id,
        playMode = PlayMode.CLIP,
        seekToMs = if (shouldResumeSameClip) safeCurrentPosition else clip.startMs
    )
}

internal fun resolveClipPlaybackId(
    playMode: PlayMode,
    activeClipId: String?,
    playableClips: List<CandidateClip>,
    currentPositionMs: Long
): String? {
    if (playMode != PlayMode.CLIP) return null
    // The active clip wins if it is still playable.
    activeClipId?.takeIf { id -> playableClips.any { it.id == id } }?.let { return it }
    // Otherwise the first clip whose inclusive bounds contain the position is chosen.
    return playableClips.firstOrNull { clip ->
        currentPositionMs in clip.startMs..clip.endMs
    }?.id
}
