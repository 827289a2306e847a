/*
 * Turns the current playback position and mode flags into seek, pause or resume decisions that the
 * caller applies to the player. It keeps no state, so its methods can be called in any order.
 */
package com.ixrotra.actionmoments.processing

class PlaybackController {
    fun decideClipBoundary(
        currentMs: Long,
        startMs: Long,
        endMs: Long,
        loopEnabled: Boolean,
        isPlaying: Boolean
    ): ClipBoundaryDecision {
        // While paused, no correction is made, so a position outside the clip is left as it is.
        if (!isPlaying) {
            return ClipBoundaryDecision()
        }
        return when {
            currentMs < startMs -> ClipBoundaryDecision(seekToMs = startMs)
            currentMs > endMs -> {
                if (loopEnabled) {
                    ClipBoundaryDecision(seekToMs = startMs, resumePlay = true)
                } else {
                    // Without looping, playback stops at the clip end. coerceAtLeast keeps the
                    // seek from landing before startMs when endMs < startMs: start 5000 and end
                    // 3000 seek to 5000.
                    ClipBoundaryDecision(seekToMs = endMs.coerceAtLeast(startMs), pause = true)
                }
            }

            else -> ClipBoundaryDecision()
        }
    }

    fun decideOnPlaybackEnded(
        isFullMode: Boolean,
        loopEnabled: Boolean
    ): EndedDecision {
        // Only full mode with looping restarts from 0. Any other end returns an empty decision.
        return if (isFullMode && loopEnabled) {
            EndedDecision(seekToMs = 0L, resumePlay = true)
        } else {
            EndedDecision()
        }
    }

    data class ClipBoundaryDecision(
        val seekToMs: Long? = null,
        val pause: Boolean = false,
        val resumePlay: Boolean = false
    )

    data class EndedDecision(
        val seekToMs: Long? = null,
        val resumePlay: Boolean = false
    )
}
