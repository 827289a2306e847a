/*
 * Holds a play-mode change: active and focused clip ids, resume and seek positions in
 * milliseconds, and play or pause flags.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.PlayMode

data class FullPlaybackTransition(
    val playMode: PlayMode,
    val activeClipId: String?,
    val timelineFocusClipId: String?,
    val fullResumePositionMs: Long,
    val seekToMs: Long,
    val shouldPlay: Boolean,
    val shouldPause: Boolean,
)
