/*
 * Groups a clamped seek position with an optional focus clip id and resume position.
 */
package com.ixrotra.actionmoments.processing

data class TimelineSeekState(
    val clampedMs: Long,
    val timelineFocusClipId: String?,
    val fullResumePositionMs: Long?,
)
