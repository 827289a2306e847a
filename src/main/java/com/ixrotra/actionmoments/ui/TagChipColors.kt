package com.ixrotra.actionmoments.ui

import androidx.compose.ui.graphics.Color

/**
 * Colours of a reason tag chip: a vertical gradient from [top] to [bottom], its [border] and [text].
 */
data class TagChipColors(
    val top: Color,
    val bottom: Color,
    val border: Color,
    val text: Color,
)
