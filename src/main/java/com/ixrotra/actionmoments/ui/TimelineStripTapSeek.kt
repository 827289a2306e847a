/*
 * Tap handler for the timeline strip: maps the tap's x, the strip width, the duration and the edge
 * padding to milliseconds through timelineMsFromX and passes the result to onSeek.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TimelineStripTapSeek(
    private val scope: PointerInputScope,
    private val durationMs: Long,
    private val edgePadPx: Float,
    private val onSeek: (Long) -> Unit
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val seekMs = timelineMsFromX(
            x = offset.x,
            width = scope.size.width.toFloat(),
            durationMs = durationMs,
            edgePadPx = edgePadPx
        )
        onSeek(seekMs)
    }
}
