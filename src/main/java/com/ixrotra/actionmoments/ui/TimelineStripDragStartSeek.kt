/*
 * Seeks as soon as a drag begins, using the start offset's x.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Width is read from the pointer scope on each call, so a resized strip maps correctly.
 */
internal class TimelineStripDragStartSeek(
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
