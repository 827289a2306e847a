/*
 * Draws a button as a KeyCapSurface holding one bold line of label text, with face and text colors
 * from the KeyCapPalette that paletteFor picks by variant; the click handler and enabled flag pass
 * straight to the surface.
 */
package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 通用按钮：Primary 绿色 / Secondary 浅底 / Danger 红。
 */
@Composable
fun AmButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: AmButtonVariant = AmButtonVariant.Secondary,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
) {
    val palette = paletteFor(variant)
    // fullWidth appends fillMaxWidth after the caller's modifier, so a width the caller already
    // set earlier in the chain still bounds it.
    val finalModifier = if (fullWidth) modifier.fillMaxWidth() else modifier
    KeyCapSurface(
        palette = palette,
        onClick = onClick,
        modifier = finalModifier,
        enabled = enabled,
    ) {
        Text(
            text = label,
            color = palette.contentColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * The when lists all three variants with no else, so a new enum value fails to compile until it
 * gets its own palette.
 */
fun paletteFor(variant: AmButtonVariant): KeyCapPalette = when (variant) {
    AmButtonVariant.Primary -> KeyCapPalette(
        faceLight = Color(0xFF55B47C),
        faceDark = Color(0xFF1F6E43),
        contentColor = Color.White,
    )
    AmButtonVariant.Secondary -> KeyCapPalette(
        faceLight = Color(0xFFF4F6F8),
        faceDark = Color(0xFFB6B9BA),
        contentColor = Color(0xFF2C2825),
    )
    AmButtonVariant.Danger -> KeyCapPalette(
        faceLight = Color(0xFFD96B5A),
        faceDark = Color(0xFF7E2418),
        contentColor = Color.White,
    )
}
