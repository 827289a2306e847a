/*
 * Draws a fixed circular badge with a music-note glyph, sized by the caller, with no click
 * handling or state of its own.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Marks a video that carries an audio track; it does not show whether the track is playing.
 */
@Composable
internal fun AudioTrackStatusButton(
    modifier: Modifier,
    size: Dp,
    iconSize: Dp,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(Color(0x993C342D), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The glyph's font size reuses the iconSize number as sp, so 18.dp becomes 18.sp, and the
        // glyph then follows the user's font scale while the circle does not.
        Text(text = "♪", color = Color.White, fontSize = iconSize.value.sp)
    }
}
