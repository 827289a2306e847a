package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface

/**
 * A sample of a template chip in the grey tag colours; clicking it does nothing. A strong chip is
 * drawn as the selected one.
 */
@Composable
fun HelpTemplateChipShowcase(label: String, isStrong: Boolean) {
    // Only this palette sets borderColor; every other sample leaves it at its default.
    val palette = KeyCapPalette(
        faceLight = TagGrayTop,
        faceDark = AccentBlue,
        contentColor = TagGrayText,
        borderColor = TagGrayBorder
    )
    // No width is set, so the chip fits its label plus 14.dp each side; 16.dp corners on a 32.dp
    // minimum height make the ends fully round.
    KeyCapSurface(
        palette = palette,
        onClick = HelpTemplateChipShowcaseClick,
        selected = isStrong,
        minHeight = 32.dp,
        cornerRadius = 16.dp,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)
    ) {
        Text(
            label,
            color = if (isStrong) palette.selectedContentColor else palette.contentColor,
            fontSize = 13.sp,
            fontWeight = if (isStrong) FontWeight.Bold else FontWeight.Medium
        )
    }
}
