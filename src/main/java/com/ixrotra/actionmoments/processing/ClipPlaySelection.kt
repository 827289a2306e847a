/*
 * Holds one playback choice: clip ids, play mode, resume and seek positions.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.PlayMode

data class ClipPlaySelection(
    val fullResumePositionMs: Long,
    val activeClipId: String,
    val timelineFocusClipId: String,
    val playMode: PlayMode,
    val seekToMs: Long,
)
