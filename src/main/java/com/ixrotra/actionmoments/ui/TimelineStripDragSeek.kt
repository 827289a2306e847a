/*
 * Drag handler for the timeline strip: each move consumes the pointer change and seeks to the time
 * under the finger. timelineMsFromX turns the x position, the strip's current width, the duration
 * and the edge padding into milliseconds.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TimelineStripDragSeek(
    private val scope: PointerInputScope,
    private val durationMs: Long,
    private val edgePadPx: Float,
    private val onSeek: (Long) -> Unit
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming stops parent scrollers or other gesture detectors from also acting on this
        // drag.
        change.consume()
        val seekMs = timelineMsFromX(
            x = change.position.x,
            width = scope.size.width.toFloat(),
            durationMs = durationMs,
            edgePadPx = edgePadPx
        )
        onSeek(seekMs)
    }
}
