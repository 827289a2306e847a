/*
 * Draws the formatted duration in the bottom-end corner of the enclosing Box.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The duration in the tile's bottom-end corner; nothing when it is unknown.
 */
@Composable
internal fun BoxScope.VideoResourceDurationLabel(
    durationMs: Long?,
    color: Color,
    scaleFactor: Float,
) {
    // An unknown duration renders nothing rather than a placeholder.
    if (durationMs == null) return
    // Padding and font size scale linearly with scaleFactor. For example, a scaleFactor of 1.5
    // gives 12 dp of padding and 16.5 sp text.
    Text(
        text = formatSharedDurationLabel(durationMs),
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding((8f * scaleFactor).dp),
        color = color,
        fontSize = (11f * scaleFactor).sp
    )
}
